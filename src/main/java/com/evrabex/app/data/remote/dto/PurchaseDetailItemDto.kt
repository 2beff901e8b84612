package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/** Ítem dentro del detalle de compra, con su producto anidado opcional */
@Serializable
data class PurchaseDetailItemDto(
    val id: String = "",
    val productId: String = "",
    @Serializable(with = LenientDoubleSerializer::class) val quantity: Double = 0.0,
    @Serializable(with = LenientDoubleSerializer::class) val unitCost: Double = 0.0,
    @Serializable(with = LenientDoubleSerializer::class) val lineTotal: Double = 0.0,
    val product: PurchaseDetailItemProductDto? = null
)
