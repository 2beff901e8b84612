package com.evrabex.app.ui.barcode

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.evrabex.app.ui.components.FormDropdown
import com.evrabex.app.ui.components.ManageScaffold
import com.evrabex.app.ui.components.SectionCard
import com.evrabex.app.ui.theme.errorRed
import com.evrabex.app.util.Code128

// ──────────────────────────────────────────────────────────────────────────────
// BarcodeLabelScreen
// ──────────────────────────────────────────────────────────────────────────────
// Standalone label-printing screen.
//
// Layout (one scrollable column):
//   • Product picker
//   • Live label preview (Code128 + product info + price) with quantity field
//   • Printer picker (paired Bluetooth devices)
//   • Print button
//
// The preview is a Compose [Canvas] drawing the Code128 bars directly.
// ──────────────────────────────────────────────────────────────────────────────

/** Code128 preview drawn on a Compose Canvas. */
@Composable
fun Code128Preview(text: String, modifier: Modifier = Modifier) {
    // Code128.encode yields run widths in module units. It is recomputed on every recomposition,
    // so the bars always follow the current text.
    val modules = Code128.encode(text)
    Canvas(modifier.background(Color.White)) {
        // 10 quiet-zone units on each side of the bars
        val totalUnits = modules.sum() + 20
        // For example, 90 modules plus 20 quiet units gives 110 units, so a 330 px wide canvas
        // draws 3 px per unit. Widths that don't divide evenly produce fractional bar edges.
        val unitW = size.width / totalUnits
        // Drawing starts after the left quiet zone, so the right quiet zone is whatever width
        // remains after the last module.
        var x = 10f * unitW
        for (i in modules.indices) {
            val w = modules[i]
            // Even-indexed modules are bars, odd ones are spaces
            if (i % 2 == 0) {
                drawRect(Color.Black, Offset(x, 0f), Size(w * unitW, size.height))
            }
            // The cursor advances for spaces as well as bars, so odd-indexed widths still shift
            // every following bar.
            x += w * unitW
        }
    }
}

@Composable
fun BarcodeLabelScreen(
    viewModel: BarcodeLabelViewModel,
    onNavigateBack: () -> Unit,
) {
    val state       by viewModel.uiState.collectAsStateWithLifecycle()

    val context = LocalContext.current
    // The grant result map is ignored. The printer list is reloaded whether the user allowed or
    // denied, so the new permission state reaches the screen only through loadPairedPrinters.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        viewModel.loadPairedPrinters(context)
    }
    // This runs once each time the screen enters composition, not on every recomposition.
    LaunchedEffect(Unit) { viewModel.loadPairedPrinters(context) }

    ManageScaffold(
        title = "\u09ac\u09be\u09b0\u0995\u09cb\u09a1 \u09b2\u09c7\u09ac\u09c7\u09b2",
        onBack = onNavigateBack,
        message = state.message,
        onMessageConsumed = viewModel::consumeMessage,
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // ── Product picker ─────────────────────────────────────────────
            SectionCard(title = "\u09aa\u09a3\u09cd\u09af \u09ac\u09c7\u099b\u09c7 \u09a8\u09bf\u09a8") {
                ProductPickerCard(
                    searchQuery     = state.searchQuery,
                    searchResults   = state.searchResults,
                    selectedProduct = state.selectedProduct,
                    isSearching     = state.isSearching,
                    onQueryChange   = viewModel::onSearchQueryChange,
                    onSearch        = viewModel::runSearch,
                    onClear         = viewModel::clearSelection,
                    nameEn          = state.nameEn,
                    salePrice       = state.salePrice.toDoubleOrNull() ?: 0.0,
                )
            }

            // ── Live preview ───────────────────────────────────────────────
            state.selectedProduct?.let { product ->
                SectionCard(title = "\u09b2\u09c7\u09ac\u09c7\u09b2") {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        Code128Preview(
                            text = product.barcode,
                            modifier = Modifier.fillMaxWidth().height(60.dp)
                        )
                        Text(
                            product.barcode,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = FontFamily.Monospace
                        )
                        Text(product.nameEn, fontSize = 13.sp)
                        // The second name line is omitted entirely when blank, so the label grows
                        // by one line only when it has content.
                        if (product.nameBn.isNotBlank()) {
                            Text(product.nameBn, fontSize = 12.sp,
                                color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        Text(
                            "৳${"%.0f".format(product.salePrice)}",
                            fontWeight = FontWeight.Bold,
                            fontSize = 15.sp
                        )

                        Spacer(Modifier.height(4.dp))
                        // The field keeps the raw text. The number keyboard does not stop empty or
                        // non-numeric input reaching onQuantityChange.
                        OutlinedTextField(
                            value = state.labelQuantity,
                            onValueChange = viewModel::onQuantityChange,
                            label = { Text("প্রিন্ট করার সংখ্যা") },
                            keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(
                                keyboardType = androidx.compose.ui.text.input.KeyboardType.Number
                            ),
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                }
            }

            // ── Printer picker ─────────────────────────────────────────────
            SectionCard(title = "\u09aa\u09cd\u09b0\u09bf\u09a8\u09cd\u099f\u09be\u09b0") {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (!state.bluetoothPermissionGranted) {
                        Button(
                            onClick = {
                                val bluetoothPerms =
                                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                                        arrayOf(android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.BLUETOOTH_SCAN)
                                    } else {
                                        arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION)
                                    }
                                permLauncher.launch(bluetoothPerms)
                            },
                            modifier = Modifier.fillMaxWidth()
                        ) { Text("ব্লুটুথ অনুমতি দিন") }
                    } else if (state.pairedPrinterNames.isEmpty()) {
                        TextButton(onClick = { viewModel.loadPairedPrinters(context) }) {
                            Text("প্রিন্টার খুঁজুন (ব্লুটুথ সেটিংসে জোড়া লাগান)")
                        }
                    } else {
                        Row(verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            FormDropdown(
                                label = "Printer",
                                options = state.pairedPrinterNames,
                                selected = state.selectedPrinter,
                                onSelected = viewModel::onPrinterSelected,
                                modifier = Modifier.weight(1f)
                            )
                            IconButton(onClick = { viewModel.loadPairedPrinters(context) }) {
                                Icon(Icons.Default.Refresh, contentDescription = "Refresh")
                            }
                        }
                    }
                    // This warning is independent of the branches above, so it also appears under
                    // the permission button and the empty-list button.
                    if (state.selectedPrinter == null) {
                        Text("⚠ প্রিন্টার জোড়া লাগানো/সংযুক্ত করুন",
                            fontSize = 11.sp,
                            color = androidx.compose.ui.graphics.Color(0xFF92400E))
                    } else {
                        Row(modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically) {
                            // Connection is judged by name equality only, so two paired devices
                            // with the same name are indistinguishable here.
                            val connected = state.connectedPrinterName == state.selectedPrinter
                            Text(
                                if (connected) "✓ সংযুক্ত এবং প্রস্তুত" else "● বিচ্ছিন্ন",
                                fontSize = 11.sp,
                                fontWeight = FontWeight.SemiBold,
                                color = if (connected) Color(0xFF15803D) else Color(0xFF64748B)
                            )
                            Spacer(Modifier.weight(1f))
                            TextButton(onClick = { viewModel.printTestPageManual(context) }) {
                                Text("Test")
                            }
                        }
                    }
                }
            }

            state.errorMessage?.let {
                Text(it, color = errorRed, fontSize = 13.sp)
            }

            // Printing needs a selected product with a valid barcode and no print already running.
            // The printer and the quantity are not checked here.
            Button(
                onClick = { viewModel.print(context) },
                modifier = Modifier.fillMaxWidth(),
                enabled  = !state.isPrinting && state.selectedProduct != null && state.isBarcodeValid
            ) {
                if (state.isPrinting) {
                    CircularProgressIndicator(
                        modifier = Modifier.height(16.dp),
                        strokeWidth = 2.dp,
                        color = Color.White
                    )
                    Spacer(Modifier.width(8.dp))
                    Text("প্রিন্ট হচ্ছে…")
                } else {
                    // An empty or non-numeric quantity is shown as 1 on the button. This value is
                    // only for the caption and is not what gets printed.
                    val previewQty = state.labelQuantity.toIntOrNull() ?: 1
                    // The suffix is added for every count except exactly 1, including 0 and
                    // negative numbers.
                    val s = if (previewQty == 1) "" else "s"
                    Text("$previewQty টি লেবেল$s প্রিন্ট করুন")
                }
            }
        }
    }
}
