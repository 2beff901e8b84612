/*
 * Renders one customer's card content as a single Compose row: a circular avatar with the name's
 * first character, a text column with name, phone and an optional address, and an edit icon at the
 * end. The row keeps no state of its own. The only state it touches is the shared MutableState
 * passed in. The edit button writes this row's customer into that state, and whatever observes it
 * can react.
 */
package com.evrabex.app.ui.khata

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evrabex.app.data.remote.dto.CustomerDto
import java.util.Locale

/**
 * Card content for one customer: initial avatar, name, phone, optional address
 * and an edit button that marks the customer as being edited.
 */
class HisaberKhataCustomerRow(
    private val customer: CustomerDto,
    private val editingCustomer: MutableState<CustomerDto?>
) : Any() {
    /**
     * invoke lets an instance be called like a function from composable code. It copies both
     * constructor properties into locals, then lays out the avatar, text column and edit button in
     * one horizontal row.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        val customer = this.customer
        val editingCustomer = this.editingCustomer
        val topRow = Modifier.fillMaxWidth().padding(12.dp)
        Row(topRow, verticalAlignment = Alignment.CenterVertically) {
            // The 38dp box is clipped to a circle before the background is drawn, so the 12%
            // orange tint fills only the circle.
            Box(
                modifier = Modifier.size(38.dp).clip(CircleShape).background(KhataOrange.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center
            ) {
                // take(1) returns an empty string for an empty name, so the avatar shows nothing
                // instead of failing. Locale.ROOT keeps the result independent of device locale,
                // e.g. "rahim" gives "R".
                Text(
                    text = customer.name.take(1).uppercase(Locale.ROOT),
                    color = KhataOrange,
                    fontWeight = FontWeight.Bold
                )
            }
            Spacer(modifier = Modifier.width(10.dp))
            // weight(1f) gives this column all the width left after the avatar, spacer and button.
            // The button stays at the right edge however long the name is.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    text = customer.name,
                    color = KhataTextDark,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
                // Missing or blank phone numbers are shown as "নেই"
                Text(
                    text = "ফোন: " + (customer.phone?.ifBlank { "নেই" } ?: "নেই"),
                    color = KhataTextMuted,
                    fontSize = 12.sp
                )
                // Copying the address to a local lets the null check smart-cast. The line is left
                // out entirely when the address is null, empty or only whitespace.
                val addr = customer.address
                if (addr != null && !addr.isBlank()) {
                    // The address is limited to one line and ends in an ellipsis when too long, so
                    // a long address cannot make the card taller.
                    Text(
                        text = "ঠিকানা: " + customer.address,
                        color = KhataTextMuted,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            // remember keyed on customer reuses the same lambda across recompositions and makes a
            // new one only when a different customer is passed. A click therefore always writes
            // the row's current customer into the shared state.
            val onEditClick = remember(customer) { { editingCustomer.value = customer } }
            IconButton(
                onClick = onEditClick,
                content = {
                    Icon(imageVector = Icons.Filled.Edit, contentDescription = "এডিট", tint = KhataOrange)
                }
            )
        }
    }
}
