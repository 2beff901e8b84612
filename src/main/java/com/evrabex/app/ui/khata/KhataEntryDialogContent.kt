/*
 * Builds the form for a new ledger entry: the sale type, the customer, the items or a lump-sum
 * amount, and a note. All of this input goes into `MutableState` holders passed in by the caller.
 * The form reads and writes that state directly, so each change recomposes the form and the caller
 * keeps ownership of the values. When the cart has lines, the form lists them with a total. When
 * it is empty, a manual amount field appears instead, with an optional qty × rate helper. Save
 * stays disabled until the rules in `canSubmit` are met. It then hands everything to `onSubmit`,
 * and closing goes through `onDismiss`.
 */
package com.evrabex.app.ui.khata

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evrabex.app.data.remote.dto.CustomerDto
import com.evrabex.app.data.remote.dto.ProductDto

import java.util.Locale

/**
 * Holds no state of its own. Every editable value is a caller-supplied `MutableState`, so whatever
 * the form writes outlives this object and can be read or reset by the caller. `customers`,
 * `products` and `totalFromCart` are plain values read as given. `totalFromCart` is only displayed
 * here and is never recomputed from `cartItems`.
 */
internal class KhataEntryDialogContent(
    private val onSubmit: (String, CustomerDto?, List<KhataCartItem>, Double, String) -> Unit,
    private val onDismiss: () -> Unit,
    private val saleType: androidx.compose.runtime.MutableState<String>,
    private val showCustomerPicker: androidx.compose.runtime.MutableState<Boolean>,
    private val selectedCustomer: androidx.compose.runtime.MutableState<CustomerDto?>,
    private val customerSearch: androidx.compose.runtime.MutableState<String>,
    private val customers: List<CustomerDto>,
    private val showProductPicker: androidx.compose.runtime.MutableState<Boolean>,
    private val productSearch: androidx.compose.runtime.MutableState<String>,
    private val products: List<ProductDto>,
    private val selectedProduct: androidx.compose.runtime.MutableState<ProductDto?>,
    private val customItemName: androidx.compose.runtime.MutableState<String>,
    private val itemRateText: androidx.compose.runtime.MutableState<String>,
    private val showPurchaseCost: androidx.compose.runtime.MutableState<Boolean>,
    private val itemQtyText: androidx.compose.runtime.MutableState<String>,
    private val itemUnit: androidx.compose.runtime.MutableState<String>,
    private val cartItems: androidx.compose.runtime.MutableState<List<KhataCartItem>>,
    private val totalFromCart: Double,
    private val manualAmountText: androidx.compose.runtime.MutableState<String>,
    private val showQuickCalc: androidx.compose.runtime.MutableState<Boolean>,
    private val calcQtyText: androidx.compose.runtime.MutableState<String>,
    private val calcRateText: androidx.compose.runtime.MutableState<String>,
    private val noteText: androidx.compose.runtime.MutableState<String>
) {
    // Draws the whole form top to bottom. The only logic in it is filtering the pickers,
    // validating the add-item and calculator inputs, and the submit gate. All of that logic runs
    // inside click handlers or recomposition.
    @Composable
    fun Content() {
        // The outer column scrolls because the form can grow past the dialog height once the
        // pickers or the cart list are open.
        Column(
            modifier = Modifier
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("নতুন হিসাব এন্ট্রি", color = KhataTextDark, fontWeight = FontWeight.Bold, fontSize = 17.sp)
                // Calls `onDismiss` directly. None of the hoisted state is cleared here, so any
                // reset is left to the caller.
                IconButton(onClick = onDismiss, modifier = Modifier.size(24.dp)) {
                    Icon(Icons.Default.Close, contentDescription = null, tint = KhataTextDark)
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The codes "DUE" and "CASH" are what gets written to `saleType` and later passed
                // to `onSubmit`. They are also the values `canSubmit` and the customer section
                // compare against. The labels are only for display.
                listOf("DUE" to "বাকিতে বিক্রি", "CASH" to "নগদ বিক্রি").forEach { (code, label) ->
                    val selected = saleType.value == code
                    // Each option takes equal width through `weight(1f)`. Tapping one overwrites
                    // `saleType`, so exactly one of the two is ever highlighted, assuming the
                    // state starts as one of the two codes.
                    Surface(
                        modifier = Modifier
                            .weight(1f)
                            .clickable { saleType.value = code },
                        shape = RoundedCornerShape(10.dp),
                        color = if (selected) KhataOrange else Color(0xFFF3F4F6)
                    ) {
                        Text(
                            text = label,
                            modifier = Modifier.padding(vertical = 9.dp),
                            color = if (selected) Color.White else KhataTextDark,
                            fontWeight = FontWeight.SemiBold,
                            fontSize = 12.sp,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }

            // The label switches with the sale type to show whether a customer is required. That
            // requirement is enforced in `canSubmit`, where a non-CASH sale with no customer
            // cannot be saved.
            Text(
                if (saleType.value == "DUE") "কাস্টমার নির্বাচন করুন *" else "কাস্টমার (ঐচ্ছিক - নগদ বিক্রি)",
                color = KhataTextDark,
                fontWeight = FontWeight.SemiBold,
                fontSize = 12.sp
            )
            // Toggles the picker open and closed. Choosing a customer below also closes it.
            OutlinedButton(
                onClick = { showCustomerPicker.value = !showCustomerPicker.value },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp)
            ) {
                // Shows the chosen customer's name. When `selectedCustomer` is null, it shows the
                // placeholder text instead.
                Text(selectedCustomer.value?.name ?: "নগদ ক্রেতা নির্বাচন করুন")
            }

            if (showCustomerPicker.value) {
                OutlinedTextField(
                    value = customerSearch.value,
                    onValueChange = { customerSearch.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("নাম বা ফোন দিয়ে খুঁজুন") },
                    singleLine = true
                )
                // The height is capped at 140dp so that a long customer list scrolls inside its
                // own box instead of stretching the already scrolling form.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 140.dp)
                        .verticalScroll(rememberScrollState())
                        .background(Color(0xFFFAF6F0), RoundedCornerShape(8.dp))
                ) {
                    // The walk-in row appears only for CASH sales. It lets the user clear a
                    // previously chosen customer, since DUE sales must have one.
                    if (saleType.value == "CASH") {
                        Text(
                            "কাস্টমার ছাড়া (ওয়াক-ইন)",
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    selectedCustomer.value = null
                                    showCustomerPicker.value = false
                                }
                                .padding(8.dp),
                            color = KhataOrange,
                            fontSize = 12.sp
                        )
                    }
                    // A blank search matches everyone. Otherwise a customer matches if the name or
                    // the phone contains the search text, ignoring case, and a null phone counts
                    // as an empty string. Only the first 15 matches in list order are shown. For
                    // example, searching "017" lists the first 15 customers whose phone contains
                    // "017".
                    customers
                        .filter {
                            customerSearch.value.isBlank() ||
                                it.name.contains(customerSearch.value, ignoreCase = true) ||
                                (it.phone ?: "").contains(customerSearch.value, ignoreCase = true)
                        }
                        .take(15)
                        .forEach { c ->
                            Text(
                                "${c.name} ${c.phone ?: ""}",
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // Choosing a customer also closes the picker. The search
                                        // text is kept, so reopening the picker shows the same
                                        // filtered list.
                                        selectedCustomer.value = c
                                        showCustomerPicker.value = false
                                    }
                                    .padding(8.dp),
                                fontSize = 12.sp
                            )
                        }
                }
            }

            HorizontalDivider(color = KhataBorder)

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("পণ্য যোগ করুন (ঐচ্ছিক)", color = KhataTextDark, fontWeight = FontWeight.SemiBold, fontSize = 12.sp)
                Text(
                    if (showProductPicker.value) "তালিকা লুকান" else "পণ্য তালিকা থেকে বাছুন",
                    modifier = Modifier.clickable { showProductPicker.value = !showProductPicker.value },
                    color = KhataOrange,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }

            // The product picker works like the customer picker, but it filters by name only, caps
            // the list at 130dp and shows 15 matches at most.
            if (showProductPicker.value) {
                OutlinedTextField(
                    value = productSearch.value,
                    onValueChange = { productSearch.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("পণ্য খুঁজুন") },
                    singleLine = true
                )
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 130.dp)
                        .verticalScroll(rememberScrollState())
                        .background(Color(0xFFFAF6F0), RoundedCornerShape(8.dp))
                ) {
                    // `defaultRate` prefers the selling price and falls back to the purchase price
                    // when the selling price is not positive. For example, selling 0 and purchase
                    // 80.0 gives 80.0.
                    products
                        .filter {
                            productSearch.value.isBlank() ||
                                it.name.contains(productSearch.value, ignoreCase = true)
                        }
                        .take(15)
                        .forEach { p ->
                            val defaultRate = if (p.sellingPrice > 0) p.sellingPrice else p.purchasePrice
                            // Picking a product fills the name field and pre-fills the rate, then
                            // closes the list. A non-positive default leaves the rate blank so the
                            // user must type one. The product stays in `selectedProduct` until an
                            // item is added, even if the name is edited afterwards.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        selectedProduct.value = p
                                        customItemName.value = p.name
                                        itemRateText.value = if (defaultRate > 0) defaultRate.toString() else ""
                                        showProductPicker.value = false
                                    }
                                    .padding(8.dp),
                                horizontalArrangement = Arrangement.SpaceBetween
                            ) {
                                Text(p.name, color = KhataTextDark, fontSize = 12.sp)
                                // `toInt()` drops the fraction, so a rate of 80.75 is listed as
                                // ৳80 while the rate field receives "80.75".
                                Text("৳${defaultRate.toInt()}", color = KhataOrange, fontWeight = FontWeight.Bold, fontSize = 12.sp)
                            }
                        }
                }
            }

            // This field serves both picked products and free-typed items. Only its trimmed text
            // is used as the cart line name.
            OutlinedTextField(
                value = customItemName.value,
                onValueChange = { customItemName.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("পণ্যের নাম") },
                singleLine = true
            )

            // The purchase cost row appears only for a picked product with a positive purchase
            // price. It stays masked until the user taps the toggle, and `showPurchaseCost` keeps
            // that choice across products.
            if (selectedProduct.value != null && (selectedProduct.value?.purchasePrice ?: 0.0) > 0.0) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Text(
                        if (showPurchaseCost.value) "ক্রয়মূল্য: ৳${selectedProduct.value?.purchasePrice}" else "ক্রয়মূল্য: ••••",
                        color = KhataTextMuted,
                        fontSize = 11.sp
                    )
                    Text(
                        if (showPurchaseCost.value) "লুকান" else "দেখুন",
                        modifier = Modifier.clickable { showPurchaseCost.value = !showPurchaseCost.value },
                        color = KhataOrange,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }

            // Quantity and rate are kept as raw text and parsed only when an item is added. Text
            // that does not parse simply blocks the add.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                OutlinedTextField(
                    value = itemQtyText.value,
                    onValueChange = { itemQtyText.value = it },
                    modifier = Modifier.weight(1f),
                    label = { Text("পরিমাণ") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true
                )
                OutlinedTextField(
                    value = itemRateText.value,
                    onValueChange = { itemRateText.value = it },
                    modifier = Modifier.weight(1f),
                    label = { Text("দর (৳)") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true
                )
            }

                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                    // The unit chips write the chosen label into `itemUnit`. That unit is stored
                    // on the cart line and is not reset after adding, so repeated items keep the
                    // same unit.
                    listOf("পিস", "কেজি", "গ্রাম", "লিটার", "মিলি").forEach { unit ->
                    FilterChip(
                        selected = itemUnit.value == unit,
                        onClick = { itemUnit.value = unit },
                        label = { Text(unit) }
                    )
                    }
                }

                // Adding an item requires a non-blank trimmed name, and both quantity and rate
                // must parse to values above zero. Text that fails to parse counts as 0.0, so
                // "abc" or "" is silently ignored. For example, name "Rice", qty "2.5" and rate
                // "60" add a line of 2.5 × 60.
                OutlinedButton(
                    onClick = {
                    val qty = itemQtyText.value.toDoubleOrNull() ?: 0.0
                    val rate = itemRateText.value.toDoubleOrNull() ?: 0.0
                    val name = customItemName.value.trim()
                    if (name.isNotBlank() && qty > 0.0 && rate > 0.0) {
                        // A new list is assigned rather than mutated so the `MutableState` sees a
                        // change and the cart recomposes. `purchasePrice` comes from the picked
                        // product, or is 0.0 for a typed item.
                        cartItems.value = cartItems.value + KhataCartItem(
                            name = name,
                            qty = qty,
                            unit = itemUnit.value,
                            rate = rate,
                            purchasePrice = selectedProduct.value?.purchasePrice ?: 0.0
                        )
                        // After a successful add, the name and rate are cleared, the quantity goes
                        // back to "1" and the product link is dropped. This keeps the next item
                        // from inheriting the previous product's purchase price.
                        customItemName.value = ""
                        itemQtyText.value = "1"
                        itemRateText.value = ""
                        selectedProduct.value = null
                    }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp)
                ) {
                    // The add button shows an icon only, with no text and a null content
                    // description.
                    Icon(Icons.Default.AddCircleOutline, contentDescription = null)
                }

                // The cart list and the manual amount field are exclusive. As soon as one item
                // exists, the manual field is hidden, but its text stays in state.
                if (cartItems.value.isNotEmpty()) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xFFFAF6F0), RoundedCornerShape(10.dp))
                        .padding(8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Removal uses the position, so two identical lines can each be removed
                    // separately. Because a new list is assigned, later items shift down by one
                    // index.
                    cartItems.value.forEachIndexed { index, item ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            // `Locale.US` forces a dot decimal separator and two places, so a
                            // `lineTotal` of 150.0 shows as ৳150.00 regardless of the device
                            // locale.
                            val totalText = "৳" + String.format(Locale.US, "%.2f", item.lineTotal)
                            Text(
                                "${item.name} (${item.qty} ${item.unit} × ৳${item.rate})",
                                modifier = Modifier.weight(1f),
                                fontSize = 12.sp
                            )
                            Text(
                                totalText,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold
                            )
                            IconButton(
                                onClick = {
                                    cartItems.value = cartItems.value.filterIndexed { itemIndex, _ -> itemIndex != index }
                                },
                                modifier = Modifier.size(22.dp)
                            ) {
                                Icon(Icons.Default.Remove, contentDescription = null, tint = KhataTextMuted)
                            }
                        }
                    }
                    // The footer prints `totalFromCart` as received, in the same two-decimal US
                    // format as the lines.
                    Text(
                        "মোট পণ্যের দাম: ৳${String.format(Locale.US, "%.2f", totalFromCart)}",
                        color = KhataOrange,
                        fontWeight = FontWeight.Bold,
                        fontSize = 13.sp
                    )
                }
            } else {
                // Shown only when the cart is empty. The amount typed here is what `canSubmit`
                // checks in that case.
                OutlinedTextField(
                    value = manualAmountText.value,
                    onValueChange = { manualAmountText.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("মোট টাকা (৳)") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true
                )
                Text(
                    if (showQuickCalc.value) "ক্যালকুলেটর বন্ধ করুন" else "ক্যালকুলেটর / ওজন হিসাব ব্যবহার করুন",
                    modifier = Modifier.clickable { showQuickCalc.value = !showQuickCalc.value },
                    color = KhataOrange,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // The quick calculator multiplies its own quantity and rate fields and writes the
                // result into the manual amount. It never touches the cart.
                if (showQuickCalc.value) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        OutlinedTextField(
                            value = calcQtyText.value,
                            onValueChange = { calcQtyText.value = it },
                            modifier = Modifier.weight(1f),
                            label = { Text("পরিমাণ") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                        )
                        OutlinedTextField(
                            value = calcRateText.value,
                            onValueChange = { calcRateText.value = it },
                            modifier = Modifier.weight(1f),
                            label = { Text("প্রতি একক (৳)") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                        )
                        // Unparsable fields count as 0.0. A product that is not positive leaves
                        // the manual amount unchanged. For example, 2.5 × 40 writes "100.00" into
                        // the amount field.
                        Button(
                            onClick = {
                                val qty = calcQtyText.value.toDoubleOrNull() ?: 0.0
                                val rate = calcRateText.value.toDoubleOrNull() ?: 0.0
                                val result = qty * rate
                                if (result > 0.0) {
                                    manualAmountText.value = String.format(Locale.US, "%.2f", result)
                                }
                            },
                            colors = ButtonDefaults.buttonColors(containerColor = KhataOrange)
                        ) {
                            Text("হিসাবটি ব্যবহার করুন")
                        }
                    }
                }
            }

            OutlinedTextField(
                value = noteText.value,
                onValueChange = { noteText.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("নোট") },
                singleLine = true
            )

            // The rules are checked in order. A sale that is not CASH must have a customer. With
            // an empty cart, the manual amount must parse above zero. Any non-empty cart passes
            // without checking the amount.
            val canSubmit = when {
                saleType.value != "CASH" && selectedCustomer.value == null -> false
                cartItems.value.isEmpty() -> (manualAmountText.value.toDoubleOrNull() ?: 0.0) > 0.0
                else -> true
            }

            // The manual amount is parsed again here, falling back to 0.0, and is sent even when
            // cart items exist. The note is trimmed before it is sent.
            Button(
                onClick = { onSubmit(saleType.value, selectedCustomer.value, cartItems.value, manualAmountText.value.toDoubleOrNull() ?: 0.0, noteText.value.trim()) },
                modifier = Modifier.fillMaxWidth(),
                enabled = canSubmit,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = KhataOrange)
            ) {
                Text("সংরক্ষণ করুন")
            }
        }
    }
}
