package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

// ─── Product Profitability ──────────────────────────────────

@Serializable
data class ProductProfitItemDto(
    val productId:      String = "",
    val productName:    String = "",
    @Serializable(with = LenientDoubleSerializer::class)
    val unitsSold:      Double = 0.0,
    @Serializable(with = LenientDoubleSerializer::class)
    val netRevenue:     Double = 0.0,
    @Serializable(with = LenientDoubleSerializer::class)
    val actualCogs:     Double = 0.0,
    @Serializable(with = LenientDoubleSerializer::class)
    val grossProfit:    Double = 0.0,
    @Serializable(with = LenientDoubleSerializer::class)
    val grossMarginPct: Double = 0.0,
    @Serializable(with = LenientDoubleSerializer::class)
    val netProfit:      Double = 0.0
)
