/*
 * Renders the optional selling-cost part of the add-product form, reading and writing a cost list
 * held in caller-owned MutableState. Quick-add chips append a preset SellingCostItem with a
 * default allocation method and unit count. Each listed item gets a card for editing its name,
 * amount and method, and a custom form appends a named item. Every edit replaces costItems.value
 * with a new list and matches entries by id, so the caller's state holds the data and each change
 * triggers recomposition. The custom name, method and menu-open flag are also caller-owned, so
 * their values live with the caller rather than inside this composable.
 */
package com.evrabex.app.ui.product

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evrabex.app.ui.theme.Slate100
import com.evrabex.app.ui.theme.Slate200
import com.evrabex.app.ui.theme.Slate50
import com.evrabex.app.ui.theme.Slate700
import com.evrabex.app.ui.theme.Slate800

// Section C: Optional Selling Costs
@Composable
fun ColumnScope.CostConfigurationSection(
    primaryAmber: Color,
    textMutedColor: Color,
    standardCostPresets: List<String>,
    costItems: MutableState<List<SellingCostItem>>,
    textPrimary: Color,
    customExpenseName: MutableState<String>,
    customExpenseMethod: MutableState<String>,
    customExpenseMethodExpanded: MutableState<Boolean>
) {
    // Content runs top to bottom: the header, the quick-add chips, then either the item cards or
    // an empty note, and last the custom-entry form.
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The header row places a tinted icon tile beside the title and a note that these figures
        // are estimates only. Nothing in this composable writes to anything beyond the caller's
        // cost list and custom-form states.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFFFFFBEB)),
                contentAlignment = Alignment.Center
            ) {
                // The icon is decorative, so contentDescription is null and screen readers skip
                // it.
                Icon(imageVector = Icons.Default.Layers, contentDescription = null, modifier = Modifier.size(18.dp), tint = primaryAmber)
            }
            Column {
                Text(
                    text = "Section C: Optional Selling & Operational Cost Estimates",
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.Bold,
                    color = Slate800
                )
                Text(
                    text = "Plan marketing, shipping, gateway, and fulfillment fees. These are purely planning estimates and will never post ledger entries.",
                    fontSize = 10.5.sp,
                    color = textMutedColor,
                    lineHeight = 15.sp
                )
            }
        }

        // Quick add presets
        Text("✨ Quick Add Standard Categories:", fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold, color = primaryAmber)
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Chips are drawn in the order of standardCostPresets. The check runs again on every
            // recomposition, so a chip disappears as soon as an item with its name is added.
            standardCostPresets.forEach { presetName ->
                val isAdded = costItems.value.any { it.name == presetName }
                if (!isAdded) {
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .border(1.dp, Slate200, RoundedCornerShape(6.dp))
                            .background(Slate50)
                            .clickable {
                                // The default allocation method comes from the preset name, and
                                // any name not listed here falls back to "Per Unit". For example,
                                // "Delivery Subsidy / Shipping" starts as "Per Order" and "Storage
                                // & Shared Overhead" starts as "Shared Overhead".
                                val defaultMethod = when (presetName) {
                                    "Storage & Shared Overhead" -> "Shared Overhead"
                                    "Delivery Subsidy / Shipping" -> "Per Order"
                                    "Advertising (FB/Insta/Google)" -> "Per Campaign"
                                    "Payment Gateway / COD Fee" -> "Per Order"
                                    else -> "Per Unit"
                                }
                                // Default units feed the per-unit summary below: advertising
                                // spreads over 100, storage over 500 and every other preset over
                                // 1. This section has no field for editing units, so these values
                                // stay as set here.
                                val defaultUnits = when {
                                    presetName == "Advertising (FB/Insta/Google)" -> "100"
                                    presetName == "Storage & Shared Overhead" -> "500"
                                    else -> "1"
                                }
                                // Appends a new item with an empty amount, so its summary stays
                                // hidden until an amount is typed. The id joins the current time
                                // in milliseconds with a random number from 100 to 999, shaped
                                // like cost_<millis>_482. Later edits and deletes find the item by
                                // this id.
                                costItems.value = costItems.value + SellingCostItem(
                                    id = "cost_${System.currentTimeMillis()}_${(100..999).random()}",
                                    name = presetName,
                                    allocationMethod = defaultMethod,
                                    amount = "",
                                    units = defaultUnits
                                )
                            }
                            .padding(horizontal = 10.dp, vertical = 6.dp)
                    ) {
                        Text(
                            "+ $presetName",
                            color = Slate700,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
            }
        }

        // Items loop
        if (costItems.value.isEmpty()) {
            // Shown only while the list is empty, in place of the item cards.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFFFAFAFA))
                    .border(1.dp, Slate100, RoundedCornerShape(8.dp))
                    .padding(14.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "No optional selling costs added. Click any quick-add category above or add a custom category below.",
                    fontSize = 11.sp,
                    color = textMutedColor,
                    textAlign = TextAlign.Center,
                    lineHeight = 16.sp
                )
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // There is one card per item, in list order. Each callback captures this item's id
                // and rebuilds the whole list with map or filterNot, leaving all other entries
                // unchanged.
                costItems.value.forEach { item ->
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(8.dp),
                        colors = CardDefaults.cardColors(containerColor = Slate50),
                        border = BorderStroke(1.dp, Slate200)
                    ) {
                        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                                TextField(
                                    value = item.name,
                                    onValueChange = { newName ->
                                        costItems.value = costItems.value.map { 
                                            // Names update on every keystroke with no trimming or
                                            // blank check, so a name can become empty here even
                                            // though the custom form refuses blank names.
                                            if (it.id == item.id) it.copy(name = newName) else it 
                                        }
                                    },
                                    label = { Text("Expense Name", fontSize = 10.sp) },
                                    modifier = Modifier.weight(1f),
                                    singleLine = true,
                                    colors = TextFieldDefaults.colors(
                                        focusedContainerColor = Color.Transparent,
                                        unfocusedContainerColor = Color.Transparent,
                                        focusedTextColor = textPrimary,
                                        unfocusedTextColor = textPrimary
                                    )
                                )
                                Spacer(modifier = Modifier.width(8.dp))
                                // Removes every entry whose id matches this card's item, and the
                                // card drops out on the next recomposition.
                                IconButton(
                                    onClick = {
                                        costItems.value = costItems.value.filterNot { it.id == item.id }
                                    }
                                ) {
                                    Icon(imageVector = Icons.Default.Delete, contentDescription = "Remove", tint = Color(0xFFD73B3B), modifier = Modifier.size(18.dp))
                                }
                            }

                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text("Amount (৳)", fontSize = 9.5.sp, modifier = Modifier.padding(start = 2.dp))
                                    // Input is filtered down to digits and dots before it is
                                    // stored, so typing "20 tk" stores "20" and a minus sign is
                                    // dropped. The stored text is parsed only in the summary
                                    // below.
                                    OutlinedTextField(
                                        value = item.amount,
                                        onValueChange = { newAmt ->
                                            val clean = newAmt.filter { it.isDigit() || it == '.' }
                                            costItems.value = costItems.value.map { 
                                                if (it.id == item.id) it.copy(amount = clean) else it 
                                            }
                                        },
                                        placeholder = { Text("e.g. 20", fontSize = 12.sp) },
                                        modifier = Modifier.fillMaxWidth(),
                                        shape = RoundedCornerShape(6.dp),
                                        singleLine = true,
                                        textStyle = androidx.compose.ui.text.TextStyle(fontSize = 12.sp),
                                        colors = OutlinedTextFieldDefaults.colors(
                                            unfocusedBorderColor = Slate200
                                        )
                                    )
                                }

                                Column(modifier = Modifier.weight(1f)) {
                                    Text("Allocate By", fontSize = 9.5.sp, modifier = Modifier.padding(start = 2.dp))
                                    // This menu-open flag is local to this card's place in the
                                    // composition, unlike the custom form's flag, which the caller
                                    // owns.
                                    var expanded by remember { mutableStateOf(false) }
                                    // Five choices are offered here, including "Shared Overhead",
                                    // which the custom form's menu does not offer; the storage
                                    // preset also starts on it.
                                    val methods = listOf("Per Unit", "Per Order", "Per Transaction", "Per Campaign", "Shared Overhead")
                                    // This follows the same pattern as the custom form: the field
                                    // inside is disabled and read-only, so a tap lands on this Box
                                    // and opens the menu.
                                    Box(modifier = Modifier.fillMaxWidth().clickable { expanded = true }) {
                                        OutlinedTextField(
                                            value = item.allocationMethod,
                                            onValueChange = {},
                                            enabled = false,
                                            modifier = Modifier.fillMaxWidth(),
                                            shape = RoundedCornerShape(6.dp),
                                            textStyle = androidx.compose.ui.text.TextStyle(fontSize = 11.5.sp),
                                            readOnly = true,
                                            trailingIcon = {
                                                Icon(if (expanded) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown, contentDescription = null, modifier = Modifier.size(14.dp))
                                            },
                                            colors = OutlinedTextFieldDefaults.colors(
                                                disabledTextColor = textPrimary,
                                                disabledBorderColor = Slate200,
                                                disabledContainerColor = Color.Transparent
                                            )
                                        )
                                        DropdownMenu(
                                            expanded = expanded,
                                            onDismissRequest = { expanded = false }
                                        ) {
                                            // Picking a method closes the menu first, then writes
                                            // the method into the item with the matching id,
                                            // keeping its name, amount and units.
                                            methods.forEach { method ->
                                                DropdownMenuItem(
                                                    text = { Text(method, fontSize = 11.5.sp) },
                                                    onClick = {
                                                        expanded = false
                                                        costItems.value = costItems.value.map { 
                                                            if (it.id == item.id) it.copy(allocationMethod = method) else it 
                                                        }
                                                    }
                                                )
                                            }
                                        }
                                    }
                                }
                            }

                            // Summary of calculation per unit
                            val amtVal = item.amount.toDoubleOrNull() ?: 0.0
                            // Units that are empty or not a number count as 1.0, so the amount is
                            // shown undivided. An amount that fails to parse counts as 0.0.
                            val unitsVal = item.units.toDoubleOrNull() ?: 1.0
                            // A zero or negative unit count also falls back to the raw amount
                            // instead of dividing. For example, the advertising preset with amount
                            // 2000 and units 100 gives 2000 / 100 = 20.0.
                            val perUnitVal = if (unitsVal > 0) amtVal / unitsVal else amtVal
                            
                            // The summary box appears only for a positive parsed amount, so an
                            // empty field or "0" shows nothing.
                            if (amtVal > 0) {
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clip(RoundedCornerShape(4.dp))
                                        .background(Color(0xFFF2EADA))
                                        .padding(horizontal = 8.dp, vertical = 4.dp)
                                ) {
                                    // The suffix follows the allocation method, and "Shared
                                    // Overhead" or any other unmatched value reads as "overall
                                    // unit". The storage preset with amount 1000 over 500 units
                                    // shows 2.0 / overall unit.
                                    val unitSuffix = when (item.allocationMethod) {
                                        "Per Unit" -> "unit"
                                        "Per Order" -> "order"
                                        "Per Transaction" -> "txn"
                                        "Per Campaign" -> "campaign"
                                        else -> "overall unit"
                                    }
                                    // The value is formatted to one decimal place using the
                                    // default locale. For example, amount 1234 over 100 units,
                                    // which is 12.34, shows as 12.3.
                                    Text(
                                        text = "Calculation: ৳${"%.1f".format(perUnitVal)} / $unitSuffix",
                                        fontSize = 9.5.sp,
                                        color = Color(0xFF694218),
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        // Add custom cost row form
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .border(1.dp, Slate100, RoundedCornerShape(8.dp))
                .padding(10.dp)
        ) {
            // The form is a title, a name field, a method picker and an add button. All three
            // inputs read and write the caller's states directly.
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    text = "+ Add Custom Expense Category",
                    color = textPrimary,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.Bold
                )
                OutlinedTextField(
                    value = customExpenseName.value,
                    onValueChange = { customExpenseName.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = {
                        Text(
                            text = "e.g. Influencer Sponsorship Fee",
                            fontSize = 11.sp
                        )
                    },
                    singleLine = true,
                    shape = RoundedCornerShape(6.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = primaryAmber,
                        unfocusedBorderColor = Slate200
                    )
                )

                // This box owns the tap that opens the custom method menu by setting the caller's
                // shared flag. The arrow icon in the field reads the same flag to point up or
                // down.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { customExpenseMethodExpanded.value = true }
                ) {
                    // This field is read-only, so the menu is the only way to change the method.
                    // It is disabled so that taps reach the box, which sets the shared expanded
                    // flag owned by the caller.
                    OutlinedTextField(
                        value = customExpenseMethod.value,
                        onValueChange = {},
                        enabled = false,
                        modifier = Modifier.fillMaxWidth(),
                        readOnly = true,
                        trailingIcon = {
                            Icon(
                                imageVector = if (customExpenseMethodExpanded.value) Icons.Default.KeyboardArrowUp
                                else Icons.Default.KeyboardArrowDown,
                                contentDescription = null
                            )
                        },
                        shape = RoundedCornerShape(6.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = primaryAmber,
                            unfocusedBorderColor = Slate200,
                            disabledTextColor = textPrimary,
                            disabledBorderColor = Slate200,
                            disabledContainerColor = Color.Transparent
                        )
                    )
                    DropdownMenu(
                        expanded = customExpenseMethodExpanded.value,
                        onDismissRequest = { customExpenseMethodExpanded.value = false }
                    ) {
                        // Only four methods are offered for custom items. Choosing one stores it
                        // in the caller's state and closes the menu, and the choice carries over
                        // to later adds.
                        listOf("Per Unit", "Per Order", "Per Transaction", "Per Campaign").forEach { method ->
                            DropdownMenuItem(
                                text = { Text(method, fontSize = 11.5.sp) },
                                onClick = {
                                    customExpenseMethod.value = method
                                    customExpenseMethodExpanded.value = false
                                }
                            )
                        }
                    }
                }

                // The button is enabled only while the name holds a non-whitespace character. The
                // click handler repeats the isNotBlank check before adding anything.
                Button(
                    onClick = {
                        if (customExpenseName.value.isNotBlank()) {
                            // Custom items get an id of "custom_" plus the current time in
                            // milliseconds, a blank amount and units of 1, so their summary shows
                            // the full amount undivided. The name is stored trimmed, so "
                            // Sponsorship " becomes "Sponsorship".
                            costItems.value = costItems.value + SellingCostItem(
                                id = "custom_${System.currentTimeMillis()}",
                                name = customExpenseName.value.trim(),
                                allocationMethod = customExpenseMethod.value,
                                amount = "",
                                units = "1"
                            )
                            // Only the name is cleared after adding, and the chosen method is left
                            // as it was. The empty name also disables the button until a new one
                            // is typed.
                            customExpenseName.value = ""
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(6.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFFFFBEB),
                        contentColor = primaryAmber,
                        disabledContainerColor = Slate100,
                        disabledContentColor = Color(0xFF94A3B8)
                    ),
                    enabled = customExpenseName.value.isNotBlank()
                ) {
                    // The icon, spacer and label sit in the button's row content, so the plus sign
                    // appears just left of the text.
                    Icon(imageVector = Icons.Default.Add, contentDescription = null, modifier = Modifier.size(14.dp))
                    Spacer(modifier = Modifier.width(4.dp))
                    Text("Add Custom", fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
