/*
 * Lays out a report card body as a bold title, a 70dp pie chart fed the cash and credit sales
 * percentages, and a legend row repeating both numbers. The class implements the composable
 * function type over ColumnScope, so an instance can stand in for a column-content lambda. invoke
 * ignores the columnScope it receives and builds its own padded Column, reading every value from
 * state.value so the content recomposes when the ReportUiState changes.
 */
package com.evrabex.app.ui.report

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evrabex.app.ui.theme.BrandOrange
import com.evrabex.app.ui.theme.TextDark

// Card content: sales type distribution pie chart with its legend
class DashboardReportScreenColumnContent(val state: State<ReportUiState>) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(columnScope: ColumnScope) {
        Column(
            Modifier.fillMaxWidth()
                .padding(12.dp),
            Arrangement.Top,
            Alignment.Start
        ) {
            // Title Header for Chart
            Text(
                "\u0986\u09a6\u09be\u09df \u09ac\u09a8\u09be\u09ae \u09ac\u0995\u09c7\u09df\u09be",
                color = TextDark,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(8.dp))

            // Pie chart of cash vs credit sales
            val cashSalesPercent = state.value.cashSalesPercent
            val creditSalesPercent = state.value.creditSalesPercent
            // align here comes from the inner Column's scope and centers only the chart,
            // overriding the Start alignment the Column gives its other children.
            SalesTypePieChart(
                cashSalesPercent,
                creditSalesPercent,
                Modifier.size(70.dp).align(Alignment.CenterHorizontally)
            )

            Spacer(Modifier.height(6.dp))

            // Text legend
            Row(
                Modifier.fillMaxWidth(),
                Arrangement.SpaceBetween,
                Alignment.Top
            ) {
                // SpaceBetween pins the cash label to the left edge and the credit label to the
                // right; a stored 60 renders as the label prefix, a colon and 60%.
                Text(
                    "\u0986\u09a6\u09be\u09df: ${state.value.cashSalesPercent}%",
                    color = BrandOrange,
                    fontSize = 9.sp
                )
                Text(
                    "\u09ac\u0995\u09c7\u09df\u09be: ${state.value.creditSalesPercent}%",
                    color = Color(0xFFFED7AA),
                    fontSize = 9.sp
                )
            }
        }
    }
}
