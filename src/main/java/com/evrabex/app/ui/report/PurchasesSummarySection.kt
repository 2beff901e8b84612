/*
 * Shows a purchases report as four label-value rows in the caller's column: the total in bold,
 * paid, due, and the count as plain text.
 */
package com.evrabex.app.ui.report

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.evrabex.app.domain.model.PurchasesReport
import com.evrabex.app.ui.components.LabelValueRow
import com.evrabex.app.ui.components.formatTaka
import com.evrabex.app.ui.theme.errorRed

/** Purchase totals: total, paid, due and purchase count. */
@Composable
internal fun ColumnScope.PurchasesSummarySection(report: PurchasesReport) {
    LabelValueRow("মোট ক্রয়", report.totalPurchases.formatTaka(), bold = true)
    LabelValueRow("পরিশোধ", report.totalPaid.formatTaka())
    // Due is always drawn in errorRed, even when it is zero.
    LabelValueRow("বাকি", report.totalDue.formatTaka(), valueColor = errorRed)
    LabelValueRow("ক্রয়ের সংখ্যা", report.count.toString())
}
