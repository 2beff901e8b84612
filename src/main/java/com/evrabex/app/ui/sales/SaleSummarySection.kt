/*
 * Draws a sale's header and money summary into the caller's Column. The sale number sits beside
 * its status pill, followed by date, customer and optional branch rows, a divider, and then the
 * total, paid and due amounts.
 */
package com.evrabex.app.ui.sales

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.evrabex.app.domain.model.SaleDetail
import com.evrabex.app.ui.components.LabelValueRow
import com.evrabex.app.ui.components.StatusPill
import com.evrabex.app.ui.components.formatIsoDate
import com.evrabex.app.ui.components.formatTaka
import com.evrabex.app.ui.theme.errorRed

@Composable
internal fun ColumnScope.SaleSummarySection(sale: SaleDetail) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) lets the number fill the row so the pill sits at the right edge.
        Text(
            sale.saleNumber,
            fontWeight = FontWeight.Bold,
            fontSize = 16.sp,
            modifier = Modifier.weight(1f),
        )
        StatusPill(sale.status)
    }
    LabelValueRow("তারিখ", formatIsoDate(sale.createdAt))
    // A null customer name shows a fixed fallback label.
    LabelValueRow("গ্রাহক", sale.customerName ?: "সাধারণ ক্রেতা")
    // The branch row is left out when branchName is null.
    sale.branchName?.let { LabelValueRow("শাখা", it) }
    HorizontalDivider()
    LabelValueRow("মোট", formatTaka(sale.totalAmount), bold = true)
    LabelValueRow("পরিশোধ", formatTaka(sale.paidAmount))
    // Only a positive due amount is shown in errorRed. A zero or negative due keeps the default
    // color.
    LabelValueRow("বাকি", formatTaka(sale.dueAmount), valueColor = if (sale.dueAmount.signum() > 0) errorRed else Color.Unspecified)
}
