/*
 * Shows the supplier-due and net-profit rows from the capital UI state. Supplier due is always
 * drawn red, while net profit's color follows its sign.
 */
package com.evrabex.app.ui.capital

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.evrabex.app.ui.components.LabelValueRow
import com.evrabex.app.ui.components.formatTaka
import com.evrabex.app.ui.theme.emeraldPrimary
import com.evrabex.app.ui.theme.errorRed
import java.math.BigDecimal

@Composable
internal fun ColumnScope.CapitalProfitRows(state: State<CapitalUiState>) {
    LabelValueRow(
        "সাপ্লায়ারের পাওনা",
        formatTaka(state.value.supplierDue),
        valueColor = errorRed
    )
    LabelValueRow(
        "নিট লাভ (এ পর্যন্ত)",
        formatTaka(state.value.netProfit),
        valueColor = if (state.value.netProfit >= BigDecimal.ZERO) emeraldPrimary else errorRed,
        bold = true
    )
}
