/*
 * Builds the body of a dashboard report card: a bold heading, then one legend row for each payment
 * method in the current report state. The returned lambda reads the state each time it runs, so
 * the rows follow the latest ReportUiState.
 */
package com.evrabex.app.ui.report

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evrabex.app.ui.theme.TextDark

/**
 * Returns the content as a lambda instead of drawing it, so a caller can pass it as ColumnScope
 * content. The State is only captured here, not read.
 */
internal fun dashboardReportCardContent(state: State<ReportUiState>): @Composable ColumnScope.() -> Unit {
    return {
        // Reading state.value inside the composable body subscribes it to changes, so a new
        // ReportUiState redraws the list.
        val uiState = state.value
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "পেমেন্ট মাধ্যম",
                color = TextDark,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(8.dp))
            // An empty paymentMethods list leaves just the heading and its spacer. Rows appear in
            // list order.
            for (method in uiState.paymentMethods) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 3.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // The swatch color is colorHex passed to Color, which reads it as ARGB. So
                    // 0xFF2196F3 is opaque, while a value with zero alpha bits is invisible.
                    Box(
                        modifier = Modifier
                            .size(7.dp)
                            .clip(RoundedCornerShape(2.dp))
                            .background(Color(method.colorHex))
                    )
                    Spacer(Modifier.width(5.dp))
                    // weight(1f) gives the name all the width left after the swatch and the
                    // percentage, which pushes the percentage to the right edge.
                    Text(
                        text = method.name,
                        modifier = Modifier.weight(1f),
                        color = TextDark,
                        fontSize = 10.sp
                    )
                    // percent is shown as-is with a % suffix and is not rounded or clamped, so 40
                    // shows as 40%.
                    Text(
                        text = "${method.percent}%",
                        color = TextDark,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}
