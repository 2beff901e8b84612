/*
 * Renders the rows of a product profitability report inside a Compose column. They run from units
 * sold and net revenue through gross profit and a bold net profit, and end with product counts.
 */
package com.evrabex.app.ui.report

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.evrabex.app.domain.model.ProductProfitabilityReport
import com.evrabex.app.ui.components.LabelValueRow
import com.evrabex.app.ui.components.formatTaka

/** Rows of the product profitability report card. */
internal class ProductProfitabilityLambda(private val report: ProductProfitabilityReport) {
    @Composable
    fun invoke(scope: ColumnScope) {
        LabelValueRow("বিক্রিত পরিমাণ", report.totalUnitsSold.toString())
        LabelValueRow("নিট বিক্রি", formatTaka(report.netRevenue))
        // Each profit row takes its colour from profitColor, applied to the same amount the row
        // shows.
        LabelValueRow("মোট লাভ", formatTaka(report.grossProfit), valueColor = profitColor(report.grossProfit))
        LabelValueRow(
            "নিট লাভ",
            formatTaka(report.netProfit),
            valueColor = profitColor(report.netProfit),
            bold = true,
        )
        // The count of profitable products comes first and the count of loss-making products
        // second, so 7 and 2 read as 7 / 2.
        LabelValueRow("লাভে / লোকসানে পণ্য", "${report.profitableCount} / ${report.lossCount}")
    }
}
