/*
 * Renders the label-printing screen from a single state flow held by BarcodeLabelViewModel and
 * sends every user action back to that view model. Printer discovery runs once on entry, again
 * after any permission request returns, and again on each manual refresh. The state holder itself,
 * not just its value, is passed to the product section and the preview content so they read the
 * same live state. Code128Preview turns the encoder's module widths into proportional rectangles
 * that fill whatever width the caller gives it.
 */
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
import com.evrabex.app.printer.PrinterPaperWidth
import com.evrabex.app.ui.components.ChoiceChips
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
    // The encoder returns a run of module widths, and they alternate between bar and space. The
    // drawing below depends on that alternation.
    val modules = Code128.encode(text)
    Canvas(modifier.background(Color.White)) {
        // 10 quiet-zone units on each side of the bars
        val totalUnits = modules.sum() + 20
        // One unit is the canvas width divided by the module total plus both quiet zones. For
        // example, modules summing to 80 on a 300 px canvas give 100 units of 3 px each.
        val unitW = size.width / totalUnits
        // Drawing starts after the left quiet zone, at 30 px in the 300 px example. The right
        // quiet zone is whatever width is left after the last module.
        var x = 10f * unitW
        for (i in modules.indices) {
            val w = modules[i]
            // Even-indexed modules are bars, odd ones are spaces
            if (i % 2 == 0) {
                drawRect(Color.Black, Offset(x, 0f), Size(w * unitW, size.height))
            }
            // The cursor moves forward for spaces as well as bars, so a space is just an undrawn
            // gap of its own width.
            x += w * unitW
        }
    }
}

@Composable
fun BarcodeLabelScreen(
    viewModel: BarcodeLabelViewModel,
    onBack: () -> Unit,
) {
    // The State object is kept alongside the delegated value so that child composables can be
    // handed the holder and read fresh values themselves.
    val stateDelegate = viewModel.uiState.collectAsStateWithLifecycle()
    val state by stateDelegate

    val context = LocalContext.current
    // The permission result map is ignored here. Printers are reloaded either way, so the state
    // decides again which permissions are still missing.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        viewModel.loadPairedPrinters(context)
    }
    // Keyed on Unit, this runs only on first composition and not on later recompositions.
    LaunchedEffect(Unit) { viewModel.loadPairedPrinters(context) }

    ManageScaffold(
        title = "\u09ac\u09be\u09b0\u0995\u09cb\u09a1 \u09b2\u09c7\u09ac\u09c7\u09b2",
        onNavigateBack = onBack,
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
                ProductSection(viewModel, stateDelegate)
            }

            // ── Live preview ───────────────────────────────────────────────
            state.selectedProduct?.let { product ->
                SectionCard(title = "\u09b2\u09c7\u09ac\u09c7\u09b2") {
                    // This is only reached while a product is selected, so the content object
                    // receives a non-null product together with the view model and the state
                    // holder.
                    with(BarcodeLabelScreenColumnContent(viewModel, stateDelegate, product)) { Content() }
                }
            }

            // ── Printer picker ─────────────────────────────────────────────
            SectionCard(title = "\u09aa\u09cd\u09b0\u09bf\u09a8\u09cd\u099f\u09be\u09b0") {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The branches are checked in order. Missing permissions hide the device list
                    // entirely, an empty list offers a search, and otherwise the chips are shown.
                    if (state.missingPermissions.isNotEmpty()) {
                        Button(
                            onClick = { permLauncher.launch(state.missingPermissions.toTypedArray()) },
                            modifier = Modifier.fillMaxWidth()
                        ) { Text("ব্লুটুথ অনুমতি দিন") }
                    } else if (state.pairedDevices.isEmpty()) {
                        TextButton(onClick = { viewModel.loadPairedPrinters(context) }) {
                            Text("প্রিন্টার খুঁজুন (ব্লুটুথ সেটিংসে জোড়া লাগান)")
                        }
                    } else {
                        Row(verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Column(modifier = Modifier.weight(1f)) {
                                // Chips are labelled with each device's name, and a tap is routed
                                // through the selector object built around the view model.
                                ChoiceChips(state.pairedDevices, state.selectedDevice, { it.name }, BarcodeLabelDeviceSelector(viewModel))
                            }
                            IconButton(onClick = { viewModel.loadPairedPrinters(context) }) {
                                Icon(Icons.Default.Refresh, contentDescription = "Refresh")
                            }
                        }
                    }
                    // This check sits outside the branches above, so the warning also shows while
                    // the permission button or the search button is on screen.
                    if (state.selectedDevice == null) {
                        Text("⚠ প্রিন্টার জোড়া লাগানো/সংযুক্ত করুন",
                            fontSize = 11.sp,
                            color = Color(0xFF92400E))
                    }
                    // Every paper width entry is offered, each labelled with its millimetre width
                    // followed by "mm".
                    ChoiceChips(PrinterPaperWidth.entries, state.paperWidth, { "${it.widthMm}mm" }, BarcodePaperWidthSelector(viewModel))
                }
            }

            // A non-null error text is shown just above the print button.
            state.errorMessage?.let {
                Text(it, color = errorRed, fontSize = 13.sp)
            }

            // Printing is blocked while a job is running, when no product is selected, or when the
            // state marks the barcode invalid.
            Button(
                onClick = { viewModel.print(context) },
                modifier = Modifier.fillMaxWidth(),
                enabled  = !state.isPrinting && state.selectedProduct != null && state.isBarcodeValid
            ) {
                // While printing, the button shows a small white spinner in place of the copy
                // count.
                if (state.isPrinting) {
                    CircularProgressIndicator(
                        modifier = Modifier.height(16.dp),
                        strokeWidth = 2.dp,
                        color = Color.White
                    )
                    Spacer(Modifier.width(8.dp))
                    Text("প্রিন্ট হচ্ছে…")
                } else {
                    // A blank or non-numeric copies field counts as 1. Input "3" gives 3 with the
                    // suffix "s", and "0" parses to 0, which also takes the suffix.
                    val previewQty = state.copiesText.toIntOrNull() ?: 1
                    val pluralSuffix = if (previewQty == 1) "" else "s"
                    Text("$previewQty টি লেবেল$pluralSuffix প্রিন্ট করুন")
                }
            }
        }
    }
}
