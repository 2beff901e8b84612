package com.evrabex.app.domain.model

import java.math.BigDecimal

/** One product row in the profitability report. */
data class ProductProfitRow(
    val productName: String,
    val unitsSold: Double,
    val netRevenue: BigDecimal,
    val grossProfit: BigDecimal,
    val grossMarginPct: BigDecimal,
    val netProfit: BigDecimal,
)
