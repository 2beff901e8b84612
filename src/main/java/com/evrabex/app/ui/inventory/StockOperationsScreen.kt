/*
 * Renders the stock-out/transfer form entirely from StockOperationsViewModel's uiState and sends
 * every edit back to the view model, which owns all the state. Input flows one way. The chips set
 * the mode. The branch sections pick a source and, in transfer mode only, a destination. The
 * search field narrows filteredProducts, and a tapped product becomes selectedProductId. The
 * quantity field and the add button then append a line. Submitting hands everything to vm.submit.
 * isSubmitting disables the button, so a second tap does nothing while a submission runs.
 */
package com.evrabex.app.ui.inventory

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evrabex.app.ui.components.ChoiceChips
import com.evrabex.app.ui.components.FormField
import com.evrabex.app.ui.components.ManageScaffold
import com.evrabex.app.ui.components.SectionCard
import com.evrabex.app.ui.theme.bronzePrimary
import com.evrabex.app.ui.theme.errorRed

/**
 * Stock out (damaged/lost, one post per line) and transfer between branches (one post for all
 * lines): branch choice, a product picker with quantity that builds the line table, a note.
 */
@Composable
fun StockOperationsScreen(vm: StockOperationsViewModel, onBack: () -> Unit) {
    // The State object itself is kept, not only its value, because FromBranchChoices and
    // ToBranchChoices receive it directly; ui is the snapshot this composition reads.
    val state = vm.uiState.collectAsState()
    val ui = state.value
    // The handler objects are built from vm and remembered per vm, so the same instances reach
    // ChoiceChips and FormField on every recomposition; a different vm gets new handlers.
    val onSelectMode = remember(vm) { SelectModeFunction(vm) }
    val onProductSearch = remember(vm) { ProductSearchFunction(vm) }
    val onQuantityChange = remember(vm) { QuantityChangeFunction(vm) }
    val onAddLine = remember(vm) { AddLineFunction(vm) }

    ManageScaffold(
        title = "স্টক আউট ও ট্রান্সফার",
        onNavigateBack = onBack,
        message = ui.message,
        onMessageConsumed = vm::consumeMessage,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Every StockOperationMode entry appears as a chip in declaration order, labelled by
            // its label property, with ui.mode as the selected one.
            ChoiceChips(StockOperationMode.entries, ui.mode, { it.label }, onSelectMode)

            // One branch section serves both modes; only its title changes, so that in transfer
            // mode it reads as the source branch.
            SectionCard(title = if (ui.mode == StockOperationMode.TRANSFER) "কোন শাখা থেকে" else "শাখা") {
                FromBranchChoices(vm, state)
            }
            // The destination picker is composed only in TRANSFER mode; in stock-out mode it is
            // not on screen at all.
            if (ui.mode == StockOperationMode.TRANSFER) {
                SectionCard(title = "কোন শাখায়") {
                    ToBranchChoices(vm, state)
                }
            }

            SectionCard(title = "পণ্য যোগ করুন") {
                FormField(value = ui.productSearch, onValueChange = onProductSearch, label = "নাম, SKU বা বারকোড")
                // Each filtered product is a tappable row; a row whose id equals selectedProductId
                // gets a check-mark prefix, the bronze colour and bold weight, and tapping any row
                // passes its id to selectProduct.
                ui.filteredProducts.forEach { p ->
                    val selected = p.id == ui.selectedProductId
                    Text(
                        text = (if (selected) "✓ " else "") + p.name,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { vm.selectProduct(p.id) }
                            .padding(vertical = 6.dp),
                        color = if (selected) bronzePrimary else Color.Unspecified,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Quantity stays raw text here; parsing and checking it are left to the view
                    // model when the add button fires onAddLine.
                    FormField(value = ui.quantityText, onValueChange = onQuantityChange, label = "পরিমাণ", modifier = Modifier.weight(1f))
                    Spacer(Modifier.width(8.dp))
                    OutlinedButton(onClick = onAddLine) { Text("যোগ করুন") }
                }
            }

            // The title carries the line count, e.g. three added products show (3).
            SectionCard(title = "পণ্যের তালিকা (${ui.lines.size})") {
                if (ui.lines.isEmpty()) Text("এখনো কোনো পণ্য যোগ করা হয়নি", fontSize = 13.sp)
                ui.lines.forEach { line ->
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(line.productName, modifier = Modifier.weight(1f))
                        Text(line.quantity.toString(), fontWeight = FontWeight.Bold)
                        // Removal is keyed by product id, not by the line's position in the list.
                        TextButton(onClick = { vm.removeLine(line.productId) }) { Text("বাদ দিন", color = errorRed) }
                    }
                }
            }

            FormField(value = ui.note, onValueChange = vm::onNoteChange, label = "নোট / কারণ")

            // Errors from the view model appear just above the submit button and vanish when
            // errorMessage is null.
            ui.errorMessage?.let { Text(it, color = errorRed, fontSize = 13.sp) }

            // While isSubmitting is set, the button is disabled and a small white spinner replaces
            // the mode-specific label.
            Button(onClick = vm::submit, enabled = !ui.isSubmitting, modifier = Modifier.fillMaxWidth()) {
                if (ui.isSubmitting) CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp, color = Color.White)
                else Text(if (ui.mode == StockOperationMode.TRANSFER) "ট্রান্সফার করুন" else "স্টক আউট করুন")
            }
        }
    }
}
