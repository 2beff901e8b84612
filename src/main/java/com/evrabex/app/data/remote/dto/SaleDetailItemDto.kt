/*
 * Holds one line of a decoded sale. Every field has a default, so missing JSON keys become empty
 * strings, zero amounts or a null product.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * The quantity, returned quantity and price amounts decode through LenientDoubleSerializer, not
 * the default Double decoder.
 */
@Serializable
data class SaleDetailItemDto(
    val id: String = "",
    val productId: String = "",
    @Serializable(with = LenientDoubleSerializer::class) val quantity: Double = 0.0,
    @Serializable(with = LenientDoubleSerializer::class) val returnedQuantity: Double = 0.0,
    @Serializable(with = LenientDoubleSerializer::class) val unitPrice: Double = 0.0,
    @Serializable(with = LenientDoubleSerializer::class) val lineTotal: Double = 0.0,
    val product: SaleItemProductDto? = null

)
