/*
 * Lists product profitability inside the caller's column: a short notice when there are no
 * products, otherwise one row per product with name, units and net revenue on the left and gross
 * profit and margin on the right.
 */
package com.evrabex.app.ui.report

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.evrabex.app.domain.model.ProductProfitabilityReport
import com.evrabex.app.ui.components.formatTaka

/** Empty placeholder or one row per product. */
@Composable
internal fun ColumnScope.ProductRowsSection(report: ProductProfitabilityReport) {
    // This branch does not return; with an empty list the loop below simply runs zero times.
    if (report.products.isEmpty()) {
        Text("এই সময়ে কোনো বিক্রি নেই", fontSize = 13.sp)
    }
    for (p in report.products) {
        Row {
            // weight(1f) gives this column the width left after the right-hand column is measured.
            Column(Modifier.weight(1f)) {
                Text(p.productName, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                Text(
                    "${p.unitsSold} টি • বিক্রি ${p.netRevenue.formatTaka()}",
                    fontSize = 11.sp,
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(
                    p.grossProfit.formatTaka(),
                    color = profitColor(p.grossProfit),
                    fontSize = 13.sp,
                )
                // toPlainString avoids scientific notation, so a margin of 1E+1 prints as 10.
                Text("${p.grossMarginPct.toPlainString()}%", fontSize = 11.sp)
            }
        }
    }
}
