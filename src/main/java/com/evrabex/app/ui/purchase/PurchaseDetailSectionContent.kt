/*
 * Renders a purchase's detail section inside a caller's column: one row per purchase line, then a
 * divider and the labelled footer amounts. The class only holds the purchase. Content is an
 * extension on ColumnScope, so it must be called from within a Column, which also makes
 * Modifier.weight available. Every amount passes through formatTaka before it is shown.
 */
package com.evrabex.app.ui.purchase

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.evrabex.app.domain.model.PurchaseDetail
import com.evrabex.app.ui.components.LabelValueRow
import com.evrabex.app.ui.components.formatTaka

/**
 * Itemized purchase lines with quantity and arithmetic, then footer amounts.
 */
internal class PurchaseDetailSectionContent(
    private val purchase: PurchaseDetail,
) {
    @Composable
    fun ColumnScope.Content() {
        purchase.lines.forEach { line ->
            Row(verticalAlignment = Alignment.Top) {
                // Weight 1f gives this column all the width left after the line-total text, which
                // pushes the total to the row's end.
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(line.productName, fontWeight = FontWeight.SemiBold)
                    // Shows the quantity beside the unit cost; the total on the right is read from
                    // the line, not computed here.
                    Text(
                        "${line.quantity} × ${formatTaka(line.unitCost)}",
                        fontSize = 13.sp,
                    )
                }
                Text(formatTaka(line.lineTotal))
            }
        }
        HorizontalDivider()
        LabelValueRow("সাবটোটাল", formatTaka(purchase.subtotal))
        LabelValueRow("ছাড়", formatTaka(purchase.discount))
        LabelValueRow("ট্যাক্স", formatTaka(purchase.tax))
        LabelValueRow("পরিবহন", formatTaka(purchase.freight))
        LabelValueRow("মোট", formatTaka(purchase.total), bold = true)
        LabelValueRow("পরিশোধ", formatTaka(purchase.paidAmount))
    }
}
