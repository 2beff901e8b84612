/*
 * Room entity for table bs_products holding one product per id, scoped by organizationId, with
 * prices, tax rate and minimum stock alongside sync fields.
 */
package com.evrabex.app.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * syncedAt defaults to construction time in epoch milliseconds, and isDeleted defaults to false.
 */
@Entity(tableName = "bs_products")
data class ProductEntity(
    @PrimaryKey val id: String,
    val organizationId: String,
    val categoryId: String?,
    val categoryName: String?,
    val name: String,
    val sku: String?,
    val barcode: String?,
    val brand: String?,
    val unit: String,
    val purchasePrice: Double,
    val sellingPrice: Double,
    val taxRate: Double,
    val minStock: Int,
    val status: String,
    val createdAt: String?,
    val updatedAt: String?,
    val syncedAt: Long = System.currentTimeMillis(),
    val serverId: String? = null,
    val systemCode: String? = null,
    val isDeleted: Boolean = false
)
