package com.evrabex.app.domain.model

import java.math.BigDecimal

/**
 * Product profitability: overall totals plus one row per product.
 */
data class ProductProfitabilityReport(
    val totalUnitsSold: Double,
    val netRevenue: BigDecimal,
    val grossProfit: BigDecimal,
    val netProfit: BigDecimal,
    val profitableCount: Int,
    val lossCount: Int,
    val products: List<ProductProfitRow>,
)
