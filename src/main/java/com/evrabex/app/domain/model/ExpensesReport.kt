/*
 * Expense report giving a total and a count, with a list of per-category lines.
 */
package com.evrabex.app.domain.model

import java.math.BigDecimal

data class ExpensesReport(
    val totalExpenses: BigDecimal,
    val count: Int,
    val byCategory: List<ReportLine>
)
