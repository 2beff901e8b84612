/*
 * Lists purchases and hosts the dialog that builds a new one. The list, draft lines, totals and
 * dialog visibility all come from PurchaseViewModel's uiState. The dialog sends every edit back to
 * the view model and keeps only the add-line card's picks and its dropdown flag in remembered
 * state. Rows pass the purchase id to onPurchaseClick, and submitting goes through submitPurchase.
 */
package com.evrabex.app.ui.purchase

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.evrabex.app.domain.model.Product
import com.evrabex.app.ui.components.ErrorBanner
import com.evrabex.app.ui.components.FormDropdown
import com.evrabex.app.ui.components.FormField
import com.evrabex.app.ui.components.LabelValueRow
import com.evrabex.app.ui.components.ManageScaffold
import com.evrabex.app.ui.components.ScreenStateBox
import com.evrabex.app.ui.components.StatusPill
import com.evrabex.app.ui.components.formatIsoDate
import com.evrabex.app.ui.components.formatTaka

/** Purchases list; the FAB opens the create dialog, a row opens the purchase. */
@Composable
fun PurchaseListScreen(
    viewModel: PurchaseViewModel,
    onBack: () -> Unit,
    onPurchaseClick: (String) -> Unit,
) {
    // Collected with the lifecycle, so updates pause while the screen is stopped.
    val state by viewModel.uiState.collectAsStateWithLifecycle()

    ManageScaffold(
        title = "ক্রয়",
        onNavigateBack = onBack,
        message = state.successMessage,
        actions = {
            IconButton(onClick = viewModel::loadPurchases) {
                Icon(Icons.Default.Refresh, contentDescription = "Refresh")
            }
        },
        floatingActionButton = {
            FloatingActionButton(onClick = viewModel::showCreatePurchaseDialog) {
                Icon(Icons.Default.Add, contentDescription = "নতুন ক্রয়")
            }
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The dialog shows its own errors while it is open.
            if (!state.showCreateDialog) {
                state.errorMessage?.let { ErrorBanner(message = it) }
            }
            // errorMessage is passed as null because the banner above already shows errors, so the
            // box only switches between loading, empty and the list.
            ScreenStateBox(
                isLoading = state.isLoading,
                errorMessage = null,
                isEmpty = state.purchases.isEmpty(),
                emptyMessage = "কোনো ক্রয় নেই",
                contentPadding = PaddingValues(0.dp),
            ) {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Keyed by purchase id; ids must be unique, since Compose rejects duplicate
                    // keys.
                    items(state.purchases, key = { it.id }) { purchase ->
                        Card(modifier = Modifier.fillMaxWidth().clickable { onPurchaseClick(purchase.id) }) {
                            Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(purchase.purchaseNumber, fontWeight = FontWeight.SemiBold)
                                    // Nulls are dropped and blank parts filtered out before
                                    // joining, so a purchase with supplier "Alpha", a blank branch
                                    // and a date shows only the supplier and the date, with a
                                    // single " · " between them.
                                    Text(
                                        listOfNotNull(purchase.supplierName, purchase.branchName, formatIsoDate(purchase.createdAt))
                                            .filter { it.isNotBlank() }.joinToString(" · "),
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                    // The note gets its own line only when present.
                                    purchase.note?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                                }
                                Column(horizontalAlignment = Alignment.End) {
                                    Text(formatTaka(purchase.total), fontWeight = FontWeight.SemiBold)
                                    StatusPill(purchase.status)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // The dialog sits outside the scaffold and shows while showCreateDialog is set.
    if (state.showCreateDialog) {
        CreatePurchaseDialog(state, viewModel)
    }
}

/**
 * Branch, supplier (optional), item lines, discount/tax/freight, note and the totals. The add-line
 * card's picks live here until a line is added to the view model's draft.
 */
@Composable
private fun CreatePurchaseDialog(state: PurchaseUiState, viewModel: PurchaseViewModel) {
    // Remembered inside the dialog, so closing and reopening it resets the add-line picks to no
    // product, an empty cost and a quantity of "1".
    val productExpanded = remember { mutableStateOf(false) }
    val selectedProduct = remember { mutableStateOf<Product?>(null) }
    val itemCost = remember { mutableStateOf("") }
    val itemQty = remember { mutableStateOf("1") }
    val noSupplier = "No supplier"
    // Names shared by several suppliers get the id appended, so every label is unique: suppliers
    // Alpha/s1, Alpha/s2 and Beta/s3 give "Alpha (s1)", "Alpha (s2)" and "Beta". The labels stay
    // index-aligned with state.suppliers, and the supplier dropdown depends on that.
    val supplierLabels = state.suppliers.map { s ->
        if (state.suppliers.count { it.name == s.name } > 1) "${s.name} (${s.id})" else s.name
    }

    // Tapping outside and the Cancel button both call dismissCreatePurchaseDialog.
    AlertDialog(
        onDismissRequest = viewModel::dismissCreatePurchaseDialog,
        title = { Text("New Purchase", fontWeight = FontWeight.Bold) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The options are branch names; a picked name is looked up to its branch, and only
                // that branch's id goes to onBranchSelected.
                FormDropdown(
                    label = "Branch",
                    options = state.branches.map { it.name },
                    selected = state.branches.find { it.id == state.selectedBranchId }?.name,
                    onSelected = { name -> state.branches.find { it.name == name }?.let { viewModel.onBranchSelected(it.id) } },
                    modifier = Modifier.fillMaxWidth(),
                )
                // The first option means no supplier. The selected label is found through the
                // supplier's index and falls back to "No supplier" when the id is null or not
                // listed. On a pick, indexOf on the labels gives the supplier index; "No supplier"
                // yields -1, getOrNull returns null, and onSupplierSelected(null) clears the
                // choice.
                FormDropdown(
                    label = "Supplier",
                    options = listOf(noSupplier) + supplierLabels,
                    selected = state.suppliers.indexOfFirst { it.id == state.selectedSupplierId }
                        .takeIf { it >= 0 }?.let { supplierLabels[it] } ?: noSupplier,
                    onSelected = { label -> viewModel.onSupplierSelected(state.suppliers.getOrNull(supplierLabels.indexOf(label))?.id) },
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedCard(modifier = Modifier.fillMaxWidth()) {
                    // The card writes the product, cost and quantity picks into these remembered
                    // states and calls addProductItem when a line is added.
                    AddItemLineContent.AddItemLineContentBody(
                        productExpanded = productExpanded,
                        selectedProduct = selectedProduct,
                        state = state,
                        itemCost = itemCost,
                        itemQty = itemQty,
                        onAddItem = viewModel::addProductItem,
                    )
                }
                // The draft lines come from the view model, and each one is removed by its product
                // id.
                state.draftItems.forEach { item ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(item.productName, fontWeight = FontWeight.SemiBold)
                            Text("${item.quantity.toPlainString()} × ${formatTaka(item.unitCost)}", style = MaterialTheme.typography.bodySmall)
                        }
                        Text(formatTaka(item.totalCost))
                        // The description names the product, so screen readers can tell the remove
                        // buttons apart.
                        IconButton(onClick = { viewModel.removeProductItem(item.productId) }) {
                            Icon(Icons.Default.Close, contentDescription = "Remove ${item.productName}")
                        }
                    }
                }
                // Discount, tax, freight and note go to the view model as the typed text.
                FormField(value = state.purchaseDiscount, onValueChange = viewModel::onDiscountChanged, label = "Discount", numeric = true)
                FormField(value = state.purchaseTax, onValueChange = viewModel::onTaxChanged, label = "Tax", numeric = true)
                FormField(value = state.purchaseFreight, onValueChange = viewModel::onFreightChanged, label = "Freight", numeric = true)
                FormField(value = state.purchaseNote, onValueChange = viewModel::onNoteChanged, label = "Note", singleLine = false)
                // Subtotal and grand total are read from state, not computed here.
                LabelValueRow("Subtotal", formatTaka(state.subtotal))
                LabelValueRow("Grand Total", formatTaka(state.grandTotal), bold = true)
                // Errors show inside the dialog while it is open, and the list hides its banner
                // during that time.
                state.errorMessage?.let { ErrorBanner(message = it) }
            }
        },
        confirmButton = {
            TextButton(onClick = viewModel::submitPurchase, enabled = !state.isSubmittingPurchase) {
                if (state.isSubmittingPurchase) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                else Text("Submit Purchase")
            }
        },
        dismissButton = { TextButton(onClick = viewModel::dismissCreatePurchaseDialog) { Text("Cancel") } },
    )
}
