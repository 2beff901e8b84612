/*
 * Renders two ledger screens from view-model state, sending each user action back as a view-model
 * method. The statement screen wraps its content in a loading, error and empty box and retries
 * through loadAccounts. The accounts screen shows a type filter row, a list of accounts, and a
 * create or edit dialog that appears whenever state.form is non-null. The dialog never keeps form
 * state of its own. Each keystroke or chip choice sends a changed copy of the form to
 * onFormChange, and the next emitted state redraws it.
 */
package com.evrabex.app.ui.ledger

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.evrabex.app.ui.components.ChoiceChips
import com.evrabex.app.ui.components.FormField
import com.evrabex.app.ui.components.ManageScaffold
import com.evrabex.app.ui.components.ScreenStateBox

// Screen composables for the ledger feature.

@Composable
fun LedgerStatementScreen(
    viewModel: LedgerStatementViewModel,
    onNavigateBack: () -> Unit,
) {
    // Each new uiState emission recomposes the screen, and collection pauses while the lifecycle
    // is below STARTED.
    val state by viewModel.uiState.collectAsStateWithLifecycle()

    ManageScaffold(
        title = "হিসাবের লেনদেন (লেজার)",
        onNavigateBack = onNavigateBack,
    ) { padding ->
        ScreenStateBox(
            isLoading = state.isLoadingAccounts,
            errorMessage = state.errorMessage,
            isEmpty = state.accounts.isEmpty(),
            emptyMessage = "কোনো হিসাব পাওয়া যায়নি",
            contentPadding = padding,
            onRetry = viewModel::loadAccounts,
        ) {
            LedgerStatementContent(state = state, viewModel = viewModel)
        }
    }
}

@Composable
fun ChartOfAccountsScreen(
    viewModel: ChartOfAccountsViewModel,
    onNavigateBack: () -> Unit,
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()

    ManageScaffold(
        title = "হিসাবের তালিকা",
        onNavigateBack = onNavigateBack,
        message = state.message,
        onMessageConsumed = viewModel::consumeMessage,
        floatingActionButton = {
            FloatingActionButton(onClick = viewModel::showCreateForm) { AddAccountIcon() }
        },
    ) { padding ->
        Column(Modifier.padding(padding)) {
            // Options are null followed by every AccountTypeOption, so with entries [A, B] the row
            // is [null, A, B]. The null chip is labelled as "all" and passes null to
            // setTypeFilter.
            ChoiceChips(
                options = listOf(null) + AccountTypeOption.entries,
                selected = state.typeFilter,
                label = { it?.label ?: "সব" },
                onSelect = viewModel::setTypeFilter,
                modifier = Modifier.padding(horizontal = 16.dp),
            )
            // Emptiness is taken from visibleAccounts rather than the full account list, so the
            // empty message follows the list that is actually shown.
            ScreenStateBox(
                isLoading = state.isLoading,
                errorMessage = state.errorMessage,
                isEmpty = state.visibleAccounts.isEmpty(),
                emptyMessage = "কোনো হিসাব নেই",
                contentPadding = PaddingValues(0.dp),
                onRetry = viewModel::load,
            ) {
                ChartOfAccountsList(state = state, viewModel = viewModel)
            }
        }
    }

    // Copying the delegated property into a local lets Kotlin smart-cast it to non-null, and the
    // whole dialog reads a single snapshot.
    val form = state.form
    if (form != null) {
        // A null editingId means the form creates a new account.
        val isEdit = form.editingId != null
        // Save is enabled only when no save is running and the name is not blank. When creating,
        // the code must also be non-blank: a blank code with name "Cash" is accepted while editing
        // but disabled when creating.
        AlertDialog(
            onDismissRequest = viewModel::dismissForm,
            confirmButton = {
                TextButton(
                    onClick = viewModel::saveForm,
                    enabled = !state.isSaving && form.name.isNotBlank() && (isEdit || form.code.isNotBlank()),
                ) { SaveLabel(state) }
            },
            dismissButton = { TextButton(onClick = viewModel::dismissForm) { CancelLabel() } },
            title = { Text(if (isEdit) "হিসাব এডিট" else "নতুন হিসাব", fontWeight = FontWeight.Bold) },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    if (!isEdit) {
                        // Each field edit replaces just that field in a copy of the current form
                        // and hands the whole form to the view model.
                        FormField(form.code, { viewModel.onFormChange(form.copy(code = it)) }, "কোড * (যেমন 1020)")
                    }
                    FormField(form.name, { viewModel.onFormChange(form.copy(name = it)) }, "নাম *")
                    if (!isEdit) {
                        Text("ধরন", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        ChoiceChips(
                            options = AccountTypeOption.entries,
                            selected = form.type,
                            label = { it.label },
                            onSelect = { viewModel.onFormChange(form.copy(type = it)) },
                        )
                        Text("ক্যাটাগরি", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        // The category chips come from the selected type, so choosing another type
                        // changes which categories are offered.
                        ChoiceChips(
                            options = form.type.categories,
                            selected = form.category,
                            label = ::accountCategoryLabel,
                            onSelect = { viewModel.onFormChange(form.copy(category = it)) },
                        )
                    } else {
                        // Code and type are locked once an account exists
                        Text(
                            "কোড ও ধরন বদলানো যায় না, কারণ এগুলোর সাথে পুরোনো লেনদেন যুক্ত।",
                            fontSize = 12.sp,
                        )
                    }
                }
            },
        )
    }
}
