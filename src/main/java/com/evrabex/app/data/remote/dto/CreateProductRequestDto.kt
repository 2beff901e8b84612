package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Body of POST products and PATCH products/{id}.
 */
@Serializable
data class CreateProductRequestDto(
    val name: String,
    val categoryId: String? = null,
    val sku: String? = null,
    val barcode: String? = null,
    val brand: String? = null,
    val unit: String = "pcs",
    val purchasePrice: Double = 0.0,
    val sellingPrice: Double = 0.0,
    val taxRate: Double = 0.0,
    val minStock: Int = 0,
    val status: String = "ACTIVE",
)
