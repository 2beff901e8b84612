/*
 * Renders one editable selling-cost entry: a header with its name and a remove button, then an
 * amount field and, unless the allocation method is "Per Unit", a units field. The composable
 * keeps no state of its own. Every edit or removal writes a new list into costItems.value,
 * matching the entry by id. The fields show item.amount and item.units, so the caller must pass
 * the current item from costItems. Otherwise typed text would not appear after recomposition.
 */
package com.evrabex.app.ui.product

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun ColumnScope.AddProductCostItemContent(
    item: SellingCostItem,
    textPrimary: Color,
    costItems: MutableState<List<SellingCostItem>>,
) {
    Column(
        modifier = Modifier.padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(item.name, color = textPrimary, fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
            // Removal keeps only the entries whose id differs from this item. If several entries
            // share the id, all of them are dropped at once.
            IconButton(
                onClick = { costItems.value = costItems.value.filter { it.id != item.id } },
                modifier = Modifier.size(24.dp),
            ) { Icon(Icons.Rounded.Close, contentDescription = "Remove", modifier = Modifier.size(14.dp)) }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The typed text is stored as it is, with no parsing or checks. An empty or
            // non-numeric amount therefore reaches the list unchanged. The Decimal keyboard type
            // only affects which keys the keyboard offers.
            OutlinedTextField(
                value = item.amount,
                onValueChange = { newAmt ->
                    costItems.value = costItems.value.map { if (it.id == item.id) it.copy(amount = newAmt) else it }
                },
                modifier = Modifier.weight(1f),
                label = { Text("Amount", fontSize = 10.sp) },
                placeholder = { Text("0.00", fontSize = 10.sp) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
                shape = RoundedCornerShape(6.dp),
            )
            // A unit count is only asked for when the cost is not charged per unit
            if (item.allocationMethod != "Per Unit") {
                // Edits replace only the entry with this id, copying it with the new units string
                // and leaving the other entries as they were. The label shows the raw allocation
                // method in brackets after "Units".
                OutlinedTextField(
                    value = item.units,
                    onValueChange = { newU ->
                        costItems.value = costItems.value.map { if (it.id == item.id) it.copy(units = newU) else it }
                    },
                    modifier = Modifier.weight(1f),
                    label = { Text("Units (${item.allocationMethod})", fontSize = 10.sp) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    shape = RoundedCornerShape(6.dp),
                )
            }
        }
    }
}
