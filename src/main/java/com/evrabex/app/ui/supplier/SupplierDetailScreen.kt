package com.evrabex.app.ui.supplier

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.evrabex.app.ui.components.ConfirmActionDialog
import com.evrabex.app.ui.components.FormField
import com.evrabex.app.ui.components.ManageScaffold
import com.evrabex.app.ui.components.ScreenStateBox

/**
 * Supplier detail screen: shows the supplier, asks before archiving or restoring it,
 * and edits its profile in a dialog.
 */
@Composable
fun SupplierDetailScreen(
    viewModel: SupplierDetailViewModel,
    onNavigateBack: () -> Unit,
    onOpenPurchase: (String) -> Unit,
) {
    // Collection pauses while the screen's lifecycle is below STARTED.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val supplier = state.supplier

    ManageScaffold(
        title = supplier?.name ?: "সাপ্লায়ার",
        onNavigateBack = onNavigateBack,
        message = state.message,
        onConsumeMessage = viewModel::consumeMessage,
        actions = {
            if (supplier != null && !supplier.isArchived) {
                // The toolbar offers only archiving. It is hidden when the supplier is missing or
                // already archived.
                IconButton(onClick = viewModel::archiveAction) { archiveIcon() }
            }
        },
    ) { padding ->
        ScreenStateBox(
            isLoading = state.isLoading,
            error = state.errorMessage,
            isEmpty = supplier == null,
            emptyMessage = "সাপ্লায়ারের তথ্য পাওয়া যায়নি",
            padding = padding,
            onRetry = viewModel::retryAction,
        ) {
            supplierContent(supplier, viewModel, state, onOpenPurchase)
        }
    }

    // The dialog needs a loaded supplier as well as the flag. Its title, message and button follow
    // isArchived at each recomposition.
    if (state.isArchiveDialogVisible && supplier != null) {
        ConfirmActionDialog(
            title = if (supplier.isArchived) "সাপ্লায়ার সক্রিয় করবেন?" else "সাপ্লায়ার আর্কাইভ করবেন?",
            message = if (supplier.isArchived) {
                "সাপ্লায়ার আবার তালিকায় ফিরে আসবে।"
            } else {
                "আর্কাইভ করলে নতুন ক্রয়ে এই সাপ্লায়ার দেখাবে না। পুরোনো হিসাব থেকে যাবে, পরে আবার সক্রিয় করা যাবে।"
            },
            confirmLabel = if (supplier.isArchived) "সক্রিয় করুন" else "আর্কাইভ করুন",
            onConfirm = { viewModel.toggleArchive() },
            onDismiss = viewModel::dismissArchiveDialog,
            working = state.isWorking,
        )
    }

    // The edit dialog exists only while editForm is non-null. Each field sends a copy of the
    // current form with one value replaced, so typed text shows only once the view model stores
    // it. Tapping outside calls cancelEditing, while the cancel button calls discardEdit.
    state.editForm?.let { form ->
        AlertDialog(
            onDismissRequest = viewModel::cancelEditing,
            confirmButton = {
                TextButton(
                    onClick = viewModel::saveEdit,
                    enabled = !state.isWorking && form.name.isNotBlank(),
                ) { saveLabel(state) }
            },
            dismissButton = {
                TextButton(onClick = viewModel::discardEdit) { cancelLabel() }
            },
            title = { dialogTitle() },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // The name is the only field the save button checks. A blank or
                    // whitespace-only name keeps save disabled, as does isWorking.
                    FormField(form.name, { viewModel.onEditFormChange(form.copy(name = it)) }, "নাম *")
                    FormField(form.phone, { viewModel.onEditFormChange(form.copy(phone = it)) }, "ফোন")
                    FormField(form.email, { viewModel.onEditFormChange(form.copy(email = it)) }, "ইমেইল")
                    FormField(form.contactPerson, { viewModel.onEditFormChange(form.copy(contactPerson = it)) }, "যোগাযোগের ব্যক্তি")
                    FormField(form.address, { viewModel.onEditFormChange(form.copy(address = it)) }, "ঠিকানা")
                    // Notes is the only multi-line field.
                    FormField(form.notes, { viewModel.onEditFormChange(form.copy(notes = it)) }, "নোট", singleLine = false)
                }
            },
        )
    }

}
