/*
 * Provides the small pieces of each loan card: status text, pay-button text, the expand toggle
 * text, the refresh icon and the progress clamp. Only the exact status COMPLETED counts as paid
 * off; any other value shows as running. While collapsed, the toggle shows the loan's payment
 * count, e.g. three payments give (3).
 */
package com.evrabex.app.ui.loans

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evrabex.app.data.remote.dto.BusinessLoanDto

/** The status pill's text: paid off (COMPLETED) or running. */
@Composable
internal fun StatusLabelContent(loan: BusinessLoanDto) {
    Text(
        text = if (loan.status == "COMPLETED") "পরিশোধিত" else "চলমান",
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        color = if (loan.status == "COMPLETED") Color(0xFF16A34A) else Color(0xFFDC2626)
    )
}

@Composable
internal fun PayButtonLabel() {
    Text("কিস্তি দিন", fontSize = 12.sp)
}

@Composable
internal fun ExpandLabelContent(isExpanded: Boolean, loan: BusinessLoanDto) {
    Text(
        text = if (isExpanded) "লুকান" else "পরিশোধ (${loan.payments.size})",
        fontSize = 12.sp
    )
}

@Composable
internal fun RefreshIcon() {
    Icon(Icons.Default.Refresh, contentDescription = "রিফ্রেশ")
}

/** Paid share of the loan for the progress bar, kept within 0..1. */
internal fun ProgressFraction(progress: Float): Float = progress.coerceIn(0f, 1f)
