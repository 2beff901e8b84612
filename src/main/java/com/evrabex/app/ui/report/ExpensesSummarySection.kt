/*
 * Shows an expenses report as two label-value rows in the caller's column: the total formatted as
 * taka and drawn bold, then the count.
 */
package com.evrabex.app.ui.report

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.evrabex.app.domain.model.ExpensesReport
import com.evrabex.app.ui.components.LabelValueRow
import com.evrabex.app.ui.components.formatTaka

/** Expense total and expense count. */
@Composable
internal fun ColumnScope.ExpensesSummarySection(report: ExpensesReport) {
    LabelValueRow("মোট খরচ", report.totalExpenses.formatTaka(), bold = true)
    // The count goes through plain toString, so it gets no currency formatting.
    LabelValueRow("খরচের সংখ্যা", report.count.toString())
}
