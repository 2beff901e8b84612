/*
 * Renders a profit and loss report as rows in a Compose column. It leads from revenue and cost of
 * goods sold to gross profit and margin, then to expenses and a bold net profit.
 */
package com.evrabex.app.ui.report

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.evrabex.app.domain.model.ProfitLossReport
import com.evrabex.app.ui.components.LabelValueRow
import com.evrabex.app.ui.components.formatTaka

/** Rows of the profit and loss report card. */
internal class ProfitLossLambda(private val report: ProfitLossReport) {
    @Composable
    fun invoke(scope: ColumnScope) {
        LabelValueRow("মোট আয়", formatTaka(report.totalRevenue))
        LabelValueRow("বিক্রিত পণ্যের খরচ", formatTaka(report.cogs))
        LabelValueRow("মোট লাভ (Gross)", formatTaka(report.grossProfit), valueColor = profitColor(report.grossProfit))
        // The margin is printed with toPlainString and no zero stripping, so 25.50 shows as
        // 25.50%.
        LabelValueRow("মার্জিন", "${report.grossMarginPercent.toPlainString()}%")
        LabelValueRow("মোট খরচ", formatTaka(report.totalExpense))
        // Net profit is coloured by profitColor from its own amount, which can differ in sign from
        // gross profit.
        LabelValueRow(
            "নিট লাভ",
            formatTaka(report.netProfit),
            valueColor = profitColor(report.netProfit),
            bold = true,
        )
    }
}
