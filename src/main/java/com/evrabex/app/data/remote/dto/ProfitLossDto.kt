/*
 * Profit-and-loss payload decoded with kotlinx.serialization; every property has a default, so an
 * absent key decodes without error.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Totals, sections and line lists stay null when absent, whereas cogs through netProfit fall back
 * to 0.0, so a missing figure there reads as a real zero.
 */
@Serializable
data class ProfitLossDto(
    @Serializable(with = LenientDoubleSerializer::class)
    val totalRevenue: Double? = null,
    @Serializable(with = LenientDoubleSerializer::class)
    val totalExpense: Double? = null,
    val revenue: ProfitLossSectionDto? = null,
    val expense: ProfitLossSectionDto? = null,
    @Serializable(with = LenientDoubleSerializer::class)
    val cogs: Double = 0.0,
    @Serializable(with = LenientDoubleSerializer::class)
    val operatingExpense: Double = 0.0,
    @Serializable(with = LenientDoubleSerializer::class)
    val grossProfit: Double = 0.0,
    @Serializable(with = LenientDoubleSerializer::class)
    val grossMarginPercent: Double = 0.0,
    @Serializable(with = LenientDoubleSerializer::class)
    val netProfit: Double = 0.0,
    val revenues: List<ProfitLossLineDto>? = null,
    val expenses: List<ProfitLossLineDto>? = null,
)
