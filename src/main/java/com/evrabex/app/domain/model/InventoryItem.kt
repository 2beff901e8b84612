/*
 * Holds one product's stock quantity at one branch plus display fields; minStock defaults to 5,
 * sellingPrice to 0.0.
 */
package com.evrabex.app.domain.model

data class InventoryItem(
    val id: String,
    val productId: String,
    val productName: String,
    val sku: String?,
    val barcode: String? = null,
    val branchId: String,
    val branchName: String? = null,
    val quantity: Double,
    val unit: String,
    val minStock: Int = 5,
    val sellingPrice: Double = 0.0,
    val categoryName: String? = null,
)
