/*
 * Holds one product of an organization as immutable values: optional category and codes, prices,
 * tax rate and minimum stock.
 */
package com.evrabex.app.domain.model

data class Product(
    val id: String,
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
)
