/*
 * Holds a profit and loss summary as precomputed BigDecimal totals, plus separate revenue and
 * expense line lists.
 */
package com.evrabex.app.domain.model

import java.math.BigDecimal

data class ProfitLossReport(
    val totalRevenue: BigDecimal,
    val totalExpense: BigDecimal,
    val cogs: BigDecimal,
    val grossProfit: BigDecimal,
    val grossMarginPercent: BigDecimal,
    val netProfit: BigDecimal,
    val revenues: List<ReportLine>,
    val expenses: List<ReportLine>
)
