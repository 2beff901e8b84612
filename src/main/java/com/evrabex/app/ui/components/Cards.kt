/*
 * Shared building blocks for list and detail screens: a titled section card, a label and value
 * row, an outlined list card and a rounded badge. StatusPill maps a backend status word to one of
 * four theme colours and draws it with StatusBadge, so the status colour rules live in one place.
 */
package com.evrabex.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evrabex.app.ui.theme.AmberWarm
import com.evrabex.app.ui.theme.emeraldPrimary
import com.evrabex.app.ui.theme.Slate500
import com.evrabex.app.ui.theme.errorRed

/** A titled card holding one section of a screen. */
@Composable
fun SectionCard(
    title: String,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // fillMaxWidth is added on top of the caller's modifier, so callers need not pass it
    // themselves.
    Card(modifier = modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            // Content runs in the Column's scope, so its children get the same 8dp spacing as the
            // title.
            content()
        }
    }
}

/** One "label ... value" line; valueColor and bold set the value's look. */
@Composable
fun LabelValueRow(
    label: String,
    value: String,
    valueColor: Color = Color.Unspecified,
    bold: Boolean = false,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxWidth().padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The label's weight(1f) gives it only the width left after the value is measured, so a
        // long label wraps and the value keeps its full width at the right edge.
        Text(
            label,
            modifier = Modifier.weight(1f),
            fontSize = 14.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // With the default Color.Unspecified, the value inherits the surrounding content colour
        // unless the caller sets one.
        Text(
            value,
            fontSize = 14.sp,
            color = valueColor,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.End,
        )
    }
}

/** An outlined card for one row of a list. */
@Composable
fun ListCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Unlike SectionCard, this card sets no width of its own; the caller's modifier decides it.
    OutlinedCard(modifier = modifier) {
        Column(modifier = Modifier.padding(12.dp), content = content)
    }
}

/** A small tinted label in the given colour. */
@Composable
fun StatusBadge(
    label: String,
    color: Color,
    modifier: Modifier = Modifier,
) {
    // RoundedCornerShape(50) means corners of 50 percent, so the badge is pill-shaped at any size;
    // the background is the colour at 12 percent alpha, while the text uses it in full.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(50),
        color = color.copy(alpha = 0.12f),
        contentColor = color,
    ) {
        Text(
            label,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** A status as the backend gives it (ACTIVE, PENDING, CANCELLED ...), coloured by its kind. */
@Composable
fun StatusPill(
    status: String,
    modifier: Modifier = Modifier,
) {
    // Uppercasing first makes the match case-insensitive, so "paid" and "Paid" both get
    // emeraldPrimary; unknown words fall back to Slate500, and the badge shows the status as
    // given, not uppercased.
    val color = when (status.uppercase()) {
        "ACTIVE", "COMPLETED", "PAID", "SUCCESS", "APPROVED" -> emeraldPrimary
        "PENDING", "TRIAL", "TRIALING", "PARTIAL", "PROCESSING" -> AmberWarm
        "CANCELLED", "CANCELED", "FAILED", "ARCHIVED", "EXPIRED", "REJECTED", "INACTIVE", "RETURNED" -> errorRed
        else -> Slate500
    }
    StatusBadge(label = status, color = color, modifier = modifier)
}
