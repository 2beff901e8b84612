/*
 * Renders one journal-entry card's body in a padded column. A header row holds the entry number, a
 * status badge and the debit total, with the description and a shortened date below. The caller
 * supplies the badge color and label.
 */
package com.evrabex.app.ui.khata

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evrabex.app.data.remote.dto.JournalEntryDto

@Composable
internal fun ColumnScope.JournalEntryCardContent(
    entry: JournalEntryDto,
    badgeColor: Color,
    badgeLabel: String
) {
    Column(modifier = Modifier.padding(12.dp)) {
        // SpaceBetween pins the number-and-badge group to the start and the total to the end of
        // the full-width row.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = entry.entryNumber,
                    color = KhataTextDark,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
                // The badge fill is the caller's color at 12% alpha and the label uses that color
                // at full strength, so one color drives both.
                Surface(
                    shape = RoundedCornerShape(6.dp),
                    color = badgeColor.copy(alpha = 0.12f)
                ) {
                    Text(
                        text = badgeLabel,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                        color = badgeColor,
                        fontSize = 11.sp
                    )
                }
            }
            // Only debits are summed, so lines with debits 100 and 50 show 150. An entry with no
            // lines shows zero.
            val totalDebit = entry.lines.sumOf { it.debit }
            Text(
                text = formatKhataCurrency(totalDebit),
                color = KhataTextDark,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
        }
        Spacer(Modifier.height(4.dp))
        // A null description falls back to a fixed placeholder, and long text is capped at three
        // lines with an ellipsis.
        Text(
            text = entry.description ?: "বিবরণ নেই",
            color = KhataTextDark,
            fontSize = 13.sp,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis
        )
        Spacer(Modifier.height(4.dp))
        // Only the first 10 characters of the date string are shown, and a null date yields empty
        // text.
        Text(
            text = ((entry.date ?: "").take(10)),
            color = KhataTextMuted,
            fontSize = 11.sp
        )
    }
}
