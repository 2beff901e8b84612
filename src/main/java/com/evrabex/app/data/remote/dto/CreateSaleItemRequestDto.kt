/*
 * Serializable request body for one sale line: a product, its quantity, and optional unit price,
 * discount and tax amounts that default to null.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreateSaleItemRequestDto(
    val productId: String,
    val quantity: Double,
    val unitPrice: Double? = null,
    val discountAmount: Double? = null,
    val taxAmount: Double? = null
)
