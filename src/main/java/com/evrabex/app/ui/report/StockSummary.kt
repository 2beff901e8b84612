/*
 * Draws a stock summary block from a ReportUiState holder: a bold heading, a 70 dp pie chart of
 * the in-stock and low-stock percentages centered under it, and a row that prints both percentages
 * as text. Each value is read through state.value inside the composable, so a change to the state
 * recomposes the block. The chart and the labels read the same two fields, so they always show the
 * same numbers.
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

@Composable
fun ColumnScope.StockSummary(state: State<ReportUiState>) {
    // The inner Column fills the parent's width with 12 dp of padding, so the centered chart and
    // the row below are laid out within that padded width.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "স্টক পরিস্থিতি", 
            color = TextDark, 
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(8.dp)) 
        // The in-stock and low-stock percentages fill the chart's firstPercent and
        // secondPercent slots. align centers only the chart, and the other children stay at
        // Start.
        SalesTypePieChart(
            firstPercent = state.value.inStockPercent, 
            secondPercent = state.value.lowStockPercent,
            modifier = Modifier
                .size(70.dp)
                .align(Alignment.CenterHorizontally)
        )
        Spacer(Modifier.height(6.dp)) 
        // SpaceBetween puts the in-stock label at the left edge and the low-stock label at the
        // right edge.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // The percentage is inserted as it stands with a percent sign appended, so an
            // inStockPercent of 62 shows as 62%.
            Text(
                text = "ইন-স্টক: ${state.value.inStockPercent}%", 
                color = BrandOrange, 
                fontSize = 9.sp
            )
            Text(
                text = "লো-স্টক: ${state.value.lowStockPercent}%", 
                color = Color(0xFFD97706), 
                fontSize = 9.sp
            )
        }
    }
}
