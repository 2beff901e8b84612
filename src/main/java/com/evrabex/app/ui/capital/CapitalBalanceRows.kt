/*
 * Renders four label/value rows inside the caller's column, each formatting one balance field of
 * the capital UI state with formatTaka. Because it reads state.value during composition, the rows
 * recompose when the state changes.
 */
package com.evrabex.app.ui.capital

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.evrabex.app.ui.components.LabelValueRow
import com.evrabex.app.ui.components.formatTaka

@Composable
internal fun ColumnScope.CapitalBalanceRows(state: State<CapitalUiState>) {
    LabelValueRow(
        "নগদ ও ব্যাংক",
        formatTaka(state.value.cashAndBank)
    )
    LabelValueRow(
        "স্টকের মূল্য",
        formatTaka(state.value.inventoryValue)
    )
    LabelValueRow(
        "গ্রাহকের কাছে পাওনা",
        formatTaka(state.value.customerDue)
    )
    // The total comes from the state's own totalAssets field rather than being summed from the
    // three rows above, and it is the only bold row.
    LabelValueRow(
        "মোট সম্পদ",
        formatTaka(state.value.totalAssets),
        bold = true
    )
}
