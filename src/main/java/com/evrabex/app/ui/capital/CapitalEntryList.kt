/*
 * Lists the capital entries held in the UI state, one row per entry: description, date and entry
 * number on the left, and the entry's total debit on the right; a placeholder text appears when
 * there are no entries.
 */
package com.evrabex.app.ui.capital

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.evrabex.app.ui.components.formatIsoDate
import com.evrabex.app.ui.components.formatTaka
import com.evrabex.app.ui.theme.emeraldPrimary
import java.math.BigDecimal

@Composable
internal fun ColumnScope.CapitalEntryList(state: State<CapitalUiState>) {
    // The placeholder is drawn alongside the loop rather than instead of it, which works because
    // forEach over an empty list draws nothing.
    if (state.value.capitalEntries.isEmpty()) Text(
        "এখনো কোনো তহবিল জমা নেই",
        fontSize = 13.sp
    )
    // For example, debit lines of 500 and 1500 fold from zero to 2000, and an entry with no lines
    // shows 0.
    state.value.capitalEntries.forEach { entry ->
        // Entry amount is the sum of its debit lines
        val amount = entry.lines.fold(BigDecimal.ZERO) { acc, line -> acc + line.debit }
        Row(verticalAlignment = Alignment.Top) {
            // weight(1f) gives the text column the leftover width, which keeps the amount at the
            // row's right edge.
            Column(Modifier.weight(1f)) {
                Text(
                    entry.description.orEmpty(),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium
                )
                Text(
                    "${formatIsoDate(entry.date)} • ${entry.entryNumber}",
                    fontSize = 11.sp
                )
            }
            Text(formatTaka(amount), color = emeraldPrimary)
        }
    }
}
