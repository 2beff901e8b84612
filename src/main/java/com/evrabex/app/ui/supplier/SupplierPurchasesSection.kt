/*
 * Lists a supplier's purchases as tappable rows that stack in the caller's Column and are read
 * from a shared UI state holder, with each row passing its purchase id to the open callback.
 */
package com.evrabex.app.ui.supplier

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evrabex.app.ui.components.formatIsoDate
import com.evrabex.app.ui.components.formatTaka

internal class SupplierPurchasesSection(
    private val state: State<SupplierDetailUiState>,
    private val onOpenPurchase: (String) -> Unit,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Reading state.value during composition makes this section recompose whenever the held
        // state changes; an empty list shows only a placeholder message, since the loop below then
        // draws nothing.
        if (state.value.purchases.isEmpty()) {
            Text("কোনো ক্রয় নেই", fontSize = 13.sp)
        }
        state.value.purchases.forEach { p ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { onOpenPurchase(p.id) }
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1f gives the number and date column all leftover width, pushing the total
                // to the row's right edge.
                Column(Modifier.weight(1f)) {
                    Text(p.purchaseNumber, fontWeight = FontWeight.SemiBold)
                    Text(formatIsoDate(p.createdAt), fontSize = 12.sp)
                }
                Text(formatTaka(p.total))
            }
        }
    }
}
