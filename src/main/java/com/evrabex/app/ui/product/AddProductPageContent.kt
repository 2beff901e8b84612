/*
 * Renders the first section of an add-product form as stateless Compose UI: each text field shows
 * a value read from ProductUiState or from a label the caller supplies, and each edit goes back
 * out through a callback, so the caller owns the product data. The two dropdowns open and close by
 * writing to MutableState<Boolean> holders the caller passes in, and those same holders choose the
 * expand or collapse arrow. The Generate actions build random SKU and barcode strings here and
 * push them through onSkuChange and onBarcodeChange, and barcode generation also fills a blank
 * SKU. Picking a category reports an id while the field shows selectedCategoryName, and picking a
 * unit reports a unit value while the field shows selectedUnitLabel, so the caller must map each
 * chosen value back to the text displayed.
 */
package com.evrabex.app.ui.product

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evrabex.app.ui.theme.Slate200
import com.evrabex.app.ui.theme.Slate800
import com.evrabex.app.ui.theme.errorRed

/**
 * Declared as a ColumnScope extension, so it can only be called inside a Column's content, yet its
 * body wraps everything in a further padded Column. Every parameter is an input. The only things
 * remembered here are click and change lambdas, and most colors come from the caller apart from a
 * few theme constants and literals.
 */
@Composable
internal fun ColumnScope.AddProductPageContent(
    primaryAmber: Color,
    textMutedColor: Color,
    uiState: ProductUiState,
    onNameChange: (String) -> Unit,
    textPrimary: Color,
    onSkuChange: (String) -> Unit,
    onBarcodeChange: (String) -> Unit,
    context: Context,
    selectedCategoryName: String,
    categoryExpanded: MutableState<Boolean>,
    onCategorySelected: (String) -> Unit,
    onBrandChange: (String) -> Unit,
    isCustomUnit: Boolean,
    onUnitChange: (String) -> Unit,
    selectedUnitLabel: String,
    unitExpanded: MutableState<Boolean>,
    standardUnitOptions: List<Pair<String, String>>,
    onMinStockChange: (String) -> Unit,
) {
    // Spaces each field group 12.dp apart. Each group below is its own Column with a 4.dp gap
    // between its label and its input.
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Header row: a small rounded icon badge beside the section title and subtitle.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFFFFF7ED)),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Default.Inventory2,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = primaryAmber
                )
            }
            Column(verticalArrangement = Arrangement.Top) {
                Text(
                    text = "SECTION A: BASIC PRODUCT INFORMATION",
                    color = Slate800,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = "Core catalog specifications, SKU identifiers, and classification",
                    color = textMutedColor,
                    fontSize = 10.5.sp
                )
            }
        }
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Pairs the field label with a red asterisk. The asterisk is only visual, and this
            // code never checks that a name was entered.
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                Text(
                    text = "Product Name ",
                    color = textPrimary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Text(text = "*", color = errorRed, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            // Shows uiState.newProductName and forwards every keystroke unchanged, so any trimming
            // or validation must happen in whatever handles onNameChange.
            OutlinedTextField(
                value = uiState.newProductName,
                onValueChange = onNameChange,
                modifier = Modifier.fillMaxWidth(),
                placeholder = { productNamePlaceholder() },
                singleLine = true,
                shape = RoundedCornerShape(8.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = primaryAmber,
                    unfocusedBorderColor = Slate200
                )
            )
        }
        // SKU group: a label row with a Generate link above a free-text field.
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "SKU Code (Optional)",
                    color = textPrimary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // Remembered with onSkuChange as its key, so the handler is rebuilt only when that
                // callback instance changes. The range 100000..999999 is inclusive and every value
                // in it has six digits, so a draw of 482913 gives "SKU-482913" and the result is
                // always ten characters. It overwrites any typed SKU, and nothing here compares it
                // with other products.
                val onGenerateSku = remember(onSkuChange) {
                    {
                        val generated = "SKU-${(100000..999999).random()}"
                        onSkuChange(generated)
                    }
                }
                // Acts as the Generate link. Clipping before clickable keeps the ripple inside the
                // rounded corners, and padding after clickable places the padding inside the
                // tappable area.
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .clickable(onClick = onGenerateSku)
                        .padding(horizontal = 4.dp, vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    Icon(
                        imageVector = Icons.Default.AutoAwesome,
                        contentDescription = null,
                        modifier = Modifier.size(13.dp),
                        tint = primaryAmber
                    )
                    Text(
                        text = "Generate",
                        color = primaryAmber,
                        fontSize = 11.5.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
            // Typed text and generated values both go through onSkuChange, so the field shows
            // whichever came last once the caller updates uiState.
            OutlinedTextField(
                value = uiState.newProductSku,
                onValueChange = onSkuChange,
                modifier = Modifier.fillMaxWidth(),
                placeholder = { productSkuPlaceholder() },
                singleLine = true,
                shape = RoundedCornerShape(8.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = primaryAmber,
                    unfocusedBorderColor = Slate200
                )
            )
        }
        // Barcode group: a label row with its own Generate link, a field with two icon buttons and
        // a hint line.
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Barcode / QR Code",
                    color = textPrimary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // The keys include uiState because the lambda reads uiState.newProductSku at click
                // time; without that key the remembered lambda would keep the first uiState and
                // test an outdated SKU. The barcode is "200" followed by a nine-digit draw from an
                // inclusive range, so it always has twelve digits: drawing 123456789 yields
                // "200123456789".
                val onGenerateBarcode = remember(
                    onBarcodeChange,
                    uiState,
                    onSkuChange
                ) {
                    {
                        val randomBarcode =
                            "200${(100000000L..999999999L).random()}"
                        onBarcodeChange(randomBarcode)
                        // Derive a SKU from the barcode when none has been entered yet
                        if (uiState.newProductSku.isBlank()) {
                            // For "200123456789", takeLast(6) gives "456789" and the SKU becomes
                            // "SKU-456789". The barcode is all digits, so the suffix is always six
                            // digits.
                            val skuSuffix = randomBarcode.takeLast(6)
                                .uppercase()
                            onSkuChange("SKU-$skuSuffix")
                        }
                    }
                }
                // Same modifier order as the SKU link, with a fixed literal tint for both the icon
                // and the text.
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .clickable(onClick = onGenerateBarcode)
                        .padding(horizontal = 4.dp, vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(3.dp)
                ) {
                    Icon(
                        imageVector = Icons.Default.QrCode,
                        contentDescription = null,
                        modifier = Modifier.size(13.dp),
                        tint = Color(0xFF059669)
                    )
                    Text(
                        text = "Generate Barcode/QR",
                        color = Color(0xFF059669),
                        fontSize = 11.5.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
            // Value comes from uiState.newProductBarcode. Manual edits, the Generate link and the
            // second trailing button all write through onBarcodeChange.
            OutlinedTextField(
                value = uiState.newProductBarcode,
                onValueChange = onBarcodeChange,
                modifier = Modifier.fillMaxWidth(),
                placeholder = { productBarcodePlaceholder() },
                trailingIcon = {
                    Row {
                        // Shows a short Toast with the Context passed in. It reads and writes no
                        // form state.
                        IconButton(
                            onClick = {
                                Toast.makeText(
                                    context,
                                    "Starting camera scanner…",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        ) {
                            Icon(
                                imageVector = Icons.Default.QrCodeScanner,
                                contentDescription = "Scan Barcode",
                                tint = textMutedColor,
                                modifier = Modifier.size(18.dp)
                            )
                        }
                        // Repeats the Generate Barcode/QR logic inline instead of calling
                        // onGenerateBarcode. Both paths produce the same twelve-digit format and
                        // the same blank-SKU fill, so a change to one must be copied to the other.
                        IconButton(
                            onClick = {
                                val randomBarcode =
                                    "200${(100000000L..999999999L).random()}"
                                onBarcodeChange(randomBarcode)
                                if (uiState.newProductSku.isBlank()) {
                                    val skuSuffix = randomBarcode.takeLast(6)
                                        .uppercase()
                                    onSkuChange("SKU-$skuSuffix")
                                }
                            }
                        ) {
                            Icon(
                                imageVector = Icons.Default.QrCode2,
                                contentDescription = "Scan QR Code",
                                tint = textMutedColor,
                                modifier = Modifier.size(18.dp)
                            )
                        }
                    }
                },
                singleLine = true,
                shape = RoundedCornerShape(8.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = primaryAmber,
                    unfocusedBorderColor = Slate200
                )
            )
            // Static hint under the barcode field, shown whatever the field holds.
            Text(
                text = "If product lacks a code, click Generate to assign a unique barcode/QR code.",
                color = textMutedColor,
                fontSize = 10.5.sp
            )
        }
        // Category group: a read-only field that opens a dropdown listing uiState.categories.
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                text = "Category",
                color = textPrimary,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                // Remembered without keys, so it keeps writing to the categoryExpanded holder
                // received at first composition. A different holder passed later would not be seen
                // by this lambda.
                val onCategoryClick = remember {
                    { categoryExpanded.value = true }
                }
                // The field is read-only; selection happens through the dropdown
                val onCategoryValueChange = remember { { _: String -> } }
                // readOnly keeps the keyboard from editing the value, and the no-op onValueChange
                // means nothing typed is ever stored. The field takes taps itself, so a box laid
                // over it opens the menu.
                OutlinedTextField(
                    value = selectedCategoryName,
                    onValueChange = onCategoryValueChange,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = onCategoryClick),
                    readOnly = true,
                    trailingIcon = {
                        Icon(
                            imageVector = if (categoryExpanded.value) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                            contentDescription = null
                        )
                    },
                    shape = RoundedCornerShape(8.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = primaryAmber,
                        unfocusedBorderColor = Slate200
                    )
                )
                // Drawn after the text field, so it sits on top and receives taps first.
                // matchParentSize sizes it to the Box, which the field already fills, without
                // changing how the Box itself is measured.
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .clickable(onClick = onCategoryClick)
                )
                // Runs when the user taps outside the menu or presses back. It closes the menu and
                // leaves the selection unchanged.
                val onCategoryDismiss = remember {
                    { categoryExpanded.value = false }
                }
                // Anchored to the enclosing Box, so it opens at the field. It reads the shared
                // holder, so a write from the overlay, from dismissal or from an item updates it
                // on the next recomposition.
                DropdownMenu(
                    expanded = categoryExpanded.value,
                    onDismissRequest = onCategoryDismiss
                ) {
                    // Builds one item per category in list order, so an empty list opens a menu
                    // with no items. Choosing an item reports category.id rather than the name,
                    // then closes the menu.
                    uiState.categories.forEach { category ->
                        DropdownMenuItem(
                            text = {
                                Text(
                                    text = category.name,
                                    fontSize = 12.5.sp,
                                    fontWeight = FontWeight.Medium
                                )
                            },
                            onClick = {
                                onCategorySelected(category.id)
                                categoryExpanded.value = false
                            }
                        )
                    }
                }
            }
        }
        // Brand group: an optional free-text field wired like the name field, with no asterisk.
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                text = "Brand (Optional)",
                color = textPrimary,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
            // Forwards raw text to onBrandChange; a blank value is allowed here.
            OutlinedTextField(
                value = uiState.newProductBrand,
                onValueChange = onBrandChange,
                modifier = Modifier.fillMaxWidth(),
                placeholder = { productBrandPlaceholder() },
                singleLine = true,
                shape = RoundedCornerShape(8.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = primaryAmber,
                    unfocusedBorderColor = Slate200
                )
            )
        }
        // Unit group: a dropdown of standard units, plus a free-text field shown under a
        // condition.
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                text = "Unit of Measure",
                color = textPrimary,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                // Uses the same open and close pattern as the category picker, driven by
                // unitExpanded instead.
                val onUnitClick = remember {
                    { unitExpanded.value = true }
                }
                // The field is read-only; selection happens through the dropdown
                val onUnitValueChange = remember { { _: String -> } }
                OutlinedTextField(
                    value = selectedUnitLabel,
                    onValueChange = onUnitValueChange,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = onUnitClick),
                    readOnly = true,
                    trailingIcon = {
                        Icon(
                            imageVector = if (unitExpanded.value) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                            contentDescription = null
                        )
                    },
                    shape = RoundedCornerShape(8.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = primaryAmber,
                        unfocusedBorderColor = Slate200
                    )
                )
                // Tap overlay for the unit field, laid out the same way as the category overlay.
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .clickable(onClick = onUnitClick)
                )
                val onUnitDismiss = remember {
                    { unitExpanded.value = false }
                }
                // Opens from unitExpanded.value; both dismissal and choosing an item set it back
                // to false.
                DropdownMenu(
                    expanded = unitExpanded.value,
                    onDismissRequest = onUnitDismiss
                ) {
                    // Each pair is destructured as (value, description). The description is shown,
                    // and only the value goes to onUnitChange, so the closed field shows whatever
                    // selectedUnitLabel the caller derives from it.
                    standardUnitOptions.forEach { (unitValue, unitDesc) ->
                        DropdownMenuItem(
                            text = {
                                Text(
                                    text = unitDesc,
                                    fontSize = 12.5.sp,
                                    fontWeight = FontWeight.Medium
                                )
                            },
                            onClick = {
                                onUnitChange(unitValue)
                                unitExpanded.value = false
                            }
                        )
                    }
                }
            }
            // Free-text unit entry for custom or not yet chosen units
            if (isCustomUnit || uiState.newProductUnit.isBlank()) {
                // Writes through the same onUnitChange as the dropdown, so a typed unit and a
                // picked unit replace each other. The field shows only while isCustomUnit is true
                // or the unit is blank, so after the first character it stays visible only if the
                // caller's isCustomUnit is true for that text.
                OutlinedTextField(
                    value = uiState.newProductUnit,
                    onValueChange = onUnitChange,
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { productUnitPlaceholder() },
                    singleLine = true,
                    shape = RoundedCornerShape(8.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = primaryAmber,
                        unfocusedBorderColor = Slate200
                    )
                )
            }
        }
        // Min-stock group: a single field for the alert threshold.
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                text = "Min Stock Alert Level",
                color = textPrimary,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
            // KeyboardType.Number only asks the input method for a numeric keypad. Pasted or
            // hardware-keyboard text still reaches onMinStockChange as any String, so parsing and
            // range checks belong to the caller.
            OutlinedTextField(
                value = uiState.newProductMinStock,
                onValueChange = onMinStockChange,
                modifier = Modifier.fillMaxWidth(),
                placeholder = { productMinStockPlaceholder() },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                shape = RoundedCornerShape(8.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = primaryAmber,
                    unfocusedBorderColor = Slate200
                )
            )
        }
    }
}
