/*
 * Renders the body of a report summary card from a ReportUiState held in Compose State: a header
 * row with an icon and title, then four label/value rows drawn by SummaryRow. Each row reads
 * reportUiState.value during composition, so a new state value recomposes the card with current
 * figures. Money totals arrive already formatted, while the two share values are raw numbers
 * turned into percent text here.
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
import androidx.compose.material.icons.outlined.CreditCard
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
import com.evrabex.app.ui.theme.BrandOrange
import com.evrabex.app.ui.theme.GreenGrowth
import com.evrabex.app.ui.theme.TextDark

// Payment summary card body: collections, receivables and cash/credit shares.
@Composable
fun ColumnScope.DashboardReportScreenCardContent(reportUiState: State<ReportUiState>) {
    // The inner Column fills the card width and pads every edge by 12dp; the ColumnScope receiver
    // means callers invoke this inside their own Column.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon is decorative, since a null contentDescription leaves the spoken label to
            // the title text beside it.
            Icon(
                imageVector = Icons.Outlined.CreditCard,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = BrandOrange
            )
            Spacer(Modifier.width(4.dp))
            Text(
                text = "পেমেন্ট সারসংক্ষেপ",
                color = TextDark,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
        }
        Spacer(Modifier.height(10.dp))
        // Only the two currency rows set isCurrency and a value colour; the percentage rows fall
        // back to SummaryRow's defaults.
        SummaryRow(
            label = "মোট আদায়",
            value = reportUiState.value.totalCollectionsFormatted,
            isCurrency = true,
            valueColor = GreenGrowth
        )
        SummaryRow(
            label = "মোট বাকি",
            value = reportUiState.value.totalReceivablesFormatted,
            isCurrency = true,
            valueColor = Color(0xFFDC2626)
        )
        // The percent sign is appended here, so cashSalesPercent 40 shows as "40%", with no
        // rounding or clamping in this file.
        SummaryRow(
            label = "নগদ অংশ",
            value = "${reportUiState.value.cashSalesPercent}%"
        )
        SummaryRow(
            label = "বাকি অংশ",
            value = "${reportUiState.value.creditSalesPercent}%"
        )

    }
}
