package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

// ── Product Profit Summary DTOs ───────────────────────────────────────────────

/**
 * Aggregate profitability metrics.
 *
 * Monetary fields are read with [LenientDoubleSerializer].
 * [profitableCount] / [lossCount] count, not amounts.
 */
@Serializable
data class ProductProfitSummaryDto(
    @Serializable(with = LenientDoubleSerializer::class) val totalUnitsSold: Double = 0.0,
    @Serializable(with = LenientDoubleSerializer::class) val netRevenue: Double = 0.0,
    @Serializable(with = LenientDoubleSerializer::class) val actualCogs: Double = 0.0,
    @Serializable(with = LenientDoubleSerializer::class) val grossProfit: Double = 0.0,
    @Serializable(with = LenientDoubleSerializer::class) val grossMarginPct: Double = 0.0,
    @Serializable(with = LenientDoubleSerializer::class) val netProfit: Double = 0.0,
    val profitableCount: Int = 0,
    val lossCount: Int = 0
)
