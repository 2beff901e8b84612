/*
 * Holds the dashboard's money totals as BigDecimal values, and expense and profit totals fall back
 * to zero when omitted.
 */
package com.evrabex.app.domain.model

import java.math.BigDecimal

data class DashboardSummary(
    val totalSales: BigDecimal,
    val totalCollections: BigDecimal,
    val totalReceivables: BigDecimal,
    val estimatedInventoryValue: BigDecimal,
    val totalExpenses: BigDecimal = BigDecimal.ZERO,
    val totalProfit: BigDecimal = BigDecimal.ZERO
)
