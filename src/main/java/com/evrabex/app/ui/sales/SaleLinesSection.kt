/*
 * Renders each sale line as its product name above a row pairing quantity and unit price with the
 * line total. As a ColumnScope extension it must be called inside a Column, and each line gets its
 * own nested Column.
 */
package com.evrabex.app.ui.sales

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.evrabex.app.domain.model.SaleDetail
import com.evrabex.app.ui.components.formatTaka

@Composable
internal fun ColumnScope.SaleLinesSection(sale: SaleDetail) {
    sale.lines.forEach { line ->
        Column {
            Text(line.productName, fontWeight = FontWeight.SemiBold)
            Row(verticalAlignment = Alignment.Top) {
                // weight(1f) takes the spare width and pushes the total to the right. A bracketed
                // returned-quantity note is appended only when returnedQuantity is above zero.
                Text(
                    "${line.quantity} × ${formatTaka(line.unitPrice)}" +
                        if (line.returnedQuantity > 0.0) "  (ফেরত ${line.returnedQuantity})" else "",
                    modifier = Modifier.weight(1f),
                    fontSize = 13.sp,
                )
                Text(formatTaka(line.lineTotal), fontWeight = FontWeight.Medium)
            }
        }
    }
}
