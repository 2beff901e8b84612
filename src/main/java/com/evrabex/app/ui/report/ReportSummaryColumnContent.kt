/*
 * Lays out a customer summary block in a padded column: an icon-and-title header row, then four
 * SummaryRow lines filled from one ReportUiState snapshot.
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
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.People
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evrabex.app.ui.theme.GreenGrowth
import com.evrabex.app.ui.theme.TextDark

// Customer summary card content: header row followed by the summary lines.
@Composable
internal fun ColumnScope.ReportSummaryColumnContent(state: State<ReportUiState>) {
    // Reading state.value here subscribes this composable to the State, so a new ReportUiState
    // recomposes the whole block and every row reads the same snapshot.
    val s = state.value
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // With a null contentDescription, accessibility services skip the icon and the title
            // text beside it carries the meaning.
            Icon(Icons.Filled.People, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color(0xFF2563EB))
            Spacer(modifier = Modifier.width(4.dp))
            Text("গ্রাহক সারসংক্ষেপ", color = TextDark, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(modifier = Modifier.height(10.dp))
        SummaryRow("নিবন্ধিত গ্রাহক", "${s.totalCustomersFormatted} জন")
        // The money rows pass three extra arguments to SummaryRow and show the formatted string
        // unchanged, with no suffix appended.
        SummaryRow("মোট বকেয়া / বাকি", s.totalReceivablesFormatted, true, false, Color(0xFFDC2626))
        SummaryRow("মোট আদায়", s.totalCollectionsFormatted, true, false, GreenGrowth)
        // This count is the size of topCustomers, so a list of 5 entries shows 5 followed by the
        // suffix.
        SummaryRow("বাকি কাস্টমার", "${s.topCustomers.size} জন")
    }
}
