package com.evrabex.app.ui.supplier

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
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.evrabex.app.ui.components.ErrorBanner
import com.evrabex.app.ui.components.FormField
import com.evrabex.app.ui.components.ManageScaffold
import com.evrabex.app.ui.components.ScreenStateBox
import com.evrabex.app.ui.components.StatusPill
import com.evrabex.app.ui.components.formatTaka

/**
 * Suppliers: search (sent to the server), the add dialog, the archive; a row opens the supplier.
 */
@Composable
fun SupplierListScreen(
    viewModel: SupplierViewModel,
    onBack: () -> Unit,
    onSupplierClick: (String) -> Unit,
    onArchive: () -> Unit,
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    ManageScaffold(
        title = "সাপ্লায়ার",
        onNavigateBack = onBack,
        actions = {
            IconButton(onClick = onArchive) {
                Icon(Icons.Default.Archive, contentDescription = "সাপ্লায়ার আর্কাইভ")
            }
        },
        floatingActionButton = {
            FloatingActionButton(onClick = viewModel::showAddSupplierDialog) {
                Icon(Icons.Default.Add, contentDescription = "নতুন সাপ্লায়ার")
            }
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            FormField(value = uiState.searchQuery, onValueChange = viewModel::onSearchQueryChanged, label = "নাম বা ফোন দিয়ে খুঁজুন")
            // The dialog shows its own errors while it is open.
            ScreenStateBox(
                isLoading = uiState.isLoading,
                errorMessage = uiState.errorMessage.takeIf { !uiState.isAddSupplierDialogVisible },
                isEmpty = uiState.suppliers.isEmpty(),
                emptyMessage = "কোনো সাপ্লায়ার নেই",
                contentPadding = PaddingValues(0.dp),
                onRetry = viewModel::loadSuppliers,
            ) {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(uiState.suppliers, key = { it.id }) { supplier ->
                        Card(modifier = Modifier.fillMaxWidth().clickable { onSupplierClick(supplier.id) }) {
                            Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(supplier.name, fontWeight = FontWeight.SemiBold)
                                    Text(
                                        listOfNotNull(supplier.phone, supplier.contactPerson).filter { it.isNotBlank() }.joinToString(" · "),
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                                Column(horizontalAlignment = Alignment.End) {
                                    Text(formatTaka(supplier.openingBalance), style = MaterialTheme.typography.bodySmall)
                                    StatusPill(supplier.status)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    if (uiState.isAddSupplierDialogVisible) {
        AlertDialog(
            onDismissRequest = viewModel::dismissAddSupplierDialog,
            title = { Text("নতুন সাপ্লায়ার", fontWeight = FontWeight.Bold) },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    FormField(value = uiState.newSupplierName, onValueChange = { viewModel.onSupplierFieldChanged(name = it) }, label = "নাম *")
                    FormField(value = uiState.newSupplierPhone, onValueChange = { viewModel.onSupplierFieldChanged(phone = it) }, label = "ফোন")
                    FormField(value = uiState.newSupplierEmail, onValueChange = { viewModel.onSupplierFieldChanged(email = it) }, label = "ইমেইল")
                    FormField(value = uiState.newSupplierContactPerson, onValueChange = { viewModel.onSupplierFieldChanged(contactPerson = it) }, label = "যোগাযোগের ব্যক্তি")
                    FormField(value = uiState.newSupplierAddress, onValueChange = { viewModel.onSupplierFieldChanged(address = it) }, label = "ঠিকানা")
                    FormField(value = uiState.newSupplierOpeningBalance, onValueChange = { viewModel.onSupplierFieldChanged(openingBalance = it) }, label = "শুরুর পাওনা", numeric = true)
                    uiState.errorMessage?.let { ErrorBanner(message = it) }
                }
            },
            confirmButton = {
                TextButton(onClick = viewModel::saveSupplier, enabled = !uiState.isSaving) {
                    if (uiState.isSaving) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                    else Text("সংরক্ষণ করুন")
                }
            },
            dismissButton = { TextButton(onClick = viewModel::dismissAddSupplierDialog) { Text("বাতিল") } },
        )
    }
}
