package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Product as the server returns it; absent keys take the defaults shown.
 */
@Serializable
data class ProductDto(
    val id: String = "",
    val organizationId: String = "",
    val categoryId: String? = null,
    val category: ProductCategoryDto? = null,
    val name: String = "",
    val sku: String? = null,
    val barcode: String? = null,
    val brand: String? = null,
    val unit: String = "pcs",
    @Serializable(with = LenientDoubleSerializer::class) val purchasePrice: Double = 0.0,
    @Serializable(with = LenientDoubleSerializer::class) val sellingPrice: Double = 0.0,
    @Serializable(with = LenientDoubleSerializer::class) val taxRate: Double = 0.0,
    val minStock: Int = 0,
    val status: String = "ACTIVE",
    val createdAt: String? = null,
    val updatedAt: String? = null,
)
