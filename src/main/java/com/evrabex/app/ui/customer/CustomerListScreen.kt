/*
 * Customer list screen wired to CustomerViewModel. It collects two flows: the UI state, which
 * holds the search text, flags, messages and the add form, and the customer list itself. User
 * actions become view-model calls, and nothing is filtered or saved here. The add-customer dialog
 * is a separate overlay driven by a visibility flag in the state, and each of its fields is bound
 * to one state field.
 */
package com.evrabex.app.ui.customer

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.material.icons.filled.Refresh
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.evrabex.app.domain.model.Customer
import com.evrabex.app.ui.components.ErrorBanner
import com.evrabex.app.ui.components.FormField
import com.evrabex.app.ui.components.ManageScaffold
import com.evrabex.app.ui.components.ScreenStateBox

/**
 * Customers: search over the Room list, refresh from the server and the add dialog; a row opens
 * the customer's khata.
 */
@Composable
fun CustomerListScreen(
    viewModel: CustomerViewModel,
    onBack: () -> Unit,
    onCustomerClick: (Customer) -> Unit,
) {
    // collectAsStateWithLifecycle stops collecting while the screen is below STARTED, so changes
    // made in the meantime appear on return.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val customers by viewModel.customers.collectAsStateWithLifecycle()

    // The success message goes to the snackbar and is cleared through clearSuccessMessage once
    // shown, so each message appears once.
    ManageScaffold(
        title = "গ্রাহক",
        onNavigateBack = onBack,
        message = uiState.successMessage,
        onMessageConsumed = viewModel::clearSuccessMessage,
        actions = {
            IconButton(onClick = { viewModel.refresh() }) {
                Icon(Icons.Default.Refresh, contentDescription = "Refresh")
            }
        },
        floatingActionButton = {
            FloatingActionButton(onClick = viewModel::showAddCustomerDialog) {
                Icon(Icons.Default.Add, contentDescription = "নতুন গ্রাহক")
            }
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each keystroke goes straight to the view model. The list below shows whatever
            // customers emits, so any filtering by the query happens there.
            FormField(value = uiState.searchQuery, onValueChange = viewModel::onSearchQueryChanged, label = "নাম বা ফোন দিয়ে খুঁজুন")
            // The dialog shows its own errors while it is open.
            if (!uiState.isAddCustomerDialogVisible) {
                // With the dialog closed, the same errorMessage appears as a banner above the
                // list, so one error is never shown in two places at once.
                uiState.errorMessage?.let { ErrorBanner(message = it) }
            }
            // The spinner shows only while refreshing with nothing to show yet, so a refresh over
            // an existing list keeps the list on screen. For example, isRefreshing true with 20
            // customers shows the list, while with 0 customers it shows the spinner.
            ScreenStateBox(
                isLoading = uiState.isRefreshing && customers.isEmpty(),
                errorMessage = null,
                isEmpty = customers.isEmpty(),
                emptyMessage = "কোনো গ্রাহক নেই",
                contentPadding = PaddingValues(0.dp),
                onRetry = { viewModel.refresh() },
            ) {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Keying rows by id keeps each row tied to its customer across updates.
                    // LazyColumn requires the keys to be unique, so duplicate ids fail at runtime.
                    items(customers, key = { it.id }) { customer ->
                        Card(modifier = Modifier.fillMaxWidth().clickable { onCustomerClick(customer) }) {
                            Column(modifier = Modifier.padding(12.dp)) {
                                Text(customer.name, fontWeight = FontWeight.SemiBold)
                                // Code and phone are joined with a dot, skipping nulls and blanks.
                                // With code C-1 and a null phone the line reads just C-1, and with
                                // both missing it is empty.
                                Text(
                                    listOfNotNull(customer.customerCode, customer.phone).filter { it.isNotBlank() }.joinToString(" · "),
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // The dialog shows over the scaffold while the flag is set. Back, an outside tap and the
    // cancel button all go through dismissAddCustomerDialog.
    if (uiState.isAddCustomerDialogVisible) {
        AlertDialog(
            onDismissRequest = viewModel::dismissAddCustomerDialog,
            title = { Text("নতুন গ্রাহক", fontWeight = FontWeight.Bold) },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each field calls onCustomerFieldChanged with only its own named argument.
                    // The value shown is read back from the state, so typed text appears only once
                    // the view model has stored it.
                    FormField(value = uiState.newCustomerName, onValueChange = { viewModel.onCustomerFieldChanged(name = it) }, label = "নাম *")
                    FormField(value = uiState.newCustomerPhone, onValueChange = { viewModel.onCustomerFieldChanged(phone = it) }, label = "ফোন")
                    FormField(value = uiState.newCustomerEmail, onValueChange = { viewModel.onCustomerFieldChanged(email = it) }, label = "ইমেইল")
                    FormField(value = uiState.newCustomerCreditLimit, onValueChange = { viewModel.onCustomerFieldChanged(creditLimit = it) }, label = "বাকির সীমা")
                    FormField(value = uiState.newCustomerOpeningBalance, onValueChange = { viewModel.onCustomerFieldChanged(openingBalance = it) }, label = "শুরুর বাকি")
                    FormField(value = uiState.newCustomerNotes, onValueChange = { viewModel.onCustomerFieldChanged(notes = it) }, label = "নোট")
                    uiState.errorMessage?.let { ErrorBanner(message = it) }
                }
            },
            confirmButton = {
                TextButton(onClick = viewModel::saveCustomer, enabled = !uiState.isSavingCustomer) {
                    // While saving, the button is disabled and shows a small spinner in place of
                    // its text, which blocks a second save until isSavingCustomer clears.
                    if (uiState.isSavingCustomer) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                    else Text("সংরক্ষণ করুন")
                }
            },
            dismissButton = { TextButton(onClick = viewModel::dismissAddCustomerDialog) { Text("বাতিল") } },
        )
    }
}
