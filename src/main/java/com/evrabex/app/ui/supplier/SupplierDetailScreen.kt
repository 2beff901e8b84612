/*
 * Draws one supplier's detail page from the view model's ui state, and every tap or typed change
 * goes back as a view-model call or a navigation callback. State is collected with lifecycle
 * awareness. The scaffold carries the title, the toolbar archive action and one-shot messages.
 * ScreenStateBox chooses between loading, error, empty and the content column. The archive/restore
 * confirmation and the edit dialog are drawn only while flags in the state ask for them, so each
 * dialog opens and closes purely through view-model state changes.
 */
package com.evrabex.app.ui.supplier

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.evrabex.app.domain.model.SupplierProfile

import com.evrabex.app.ui.components.ConfirmActionDialog
import com.evrabex.app.ui.components.FormField
import com.evrabex.app.ui.components.ManageScaffold
import com.evrabex.app.ui.components.ScreenStateBox
import com.evrabex.app.ui.components.SectionCard
import com.evrabex.app.ui.components.formatIsoDate
import com.evrabex.app.ui.components.formatTaka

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
    // The State holder is kept as well as the delegated value, so child composables can read
    // state.value themselves instead of taking a fixed snapshot.
    val stateHolder = viewModel.uiState.collectAsStateWithLifecycle()
    val state by stateHolder
    // The supplier is read once per recomposition, so the title, the toolbar, the content and the
    // dialog all see the same supplier.
    val supplier = state.supplier

    // Before the supplier loads, the title falls back to a fixed label, and the toolbar shows no
    // archive button.
    ManageScaffold(
        title = supplier?.name ?: "সাপ্লায়ার",
        onNavigateBack = onNavigateBack,
        message = state.message,
        onMessageConsumed = viewModel::consumeMessage,
        actions = {
            if (supplier != null && !supplier.isArchived) {
                // This button only opens the confirmation; archiving itself waits for the dialog's
                // confirm.
                IconButton(onClick = viewModel::showArchiveDialog) { archiveIcon() }
            }
        },
    ) { padding ->
        ScreenStateBox(
            isLoading = state.isLoading,
            errorMessage = state.errorMessage,
            isEmpty = supplier == null,
            emptyMessage = "সাপ্লায়ারের তথ্য পাওয়া যায়নি",
            contentPadding = padding,
            onRetry = viewModel::load,
        ) {
            // The same supplier value that set isEmpty is passed in. The content also returns
            // early on null, so the non-null case is handled in both places.
            supplierContent(supplier, viewModel, stateHolder, onOpenPurchase)
        }
    }

    // One dialog serves both directions. It needs the flag and a loaded supplier, so a flag set
    // while the supplier is null shows nothing.
    if (state.isArchiveDialogVisible && supplier != null) {
        // The title, message and confirm label all switch on isArchived. isBusy is tied to
        // isSaving, so the dialog reflects an archive or restore that is still running.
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
            isBusy = state.isSaving,
        )
    }

    // The edit dialog exists only while editForm is non-null. Each field sends a copy of the
    // current form with one value replaced, so typed text shows only once the view model stores
    // it. Tapping outside and the cancel button both call cancelEditing.
    state.editForm?.let { form ->
        AlertDialog(
            onDismissRequest = viewModel::cancelEditing,
            confirmButton = {
                TextButton(
                    onClick = viewModel::saveEdits,
                    enabled = !state.isSaving && form.name.isNotBlank(),
                ) { saveLabel(state) }
            },
            dismissButton = {
                TextButton(onClick = viewModel::cancelEditing) { cancelLabel() }
            },
            title = { dialogTitle() },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // The name is the only field the save button checks. A blank or
                    // whitespace-only name keeps save disabled, as does isSaving.
                    FormField(form.name, { viewModel.onEditFormChange(form.copy(name = it)) }, "নাম *")
                    FormField(form.phone, { viewModel.onEditFormChange(form.copy(phone = it)) }, "ফোন")
                    FormField(form.email, { viewModel.onEditFormChange(form.copy(email = it)) }, "ইমেইল")
                    FormField(form.contactPerson, { viewModel.onEditFormChange(form.copy(contactPerson = it)) }, "যোগাযোগের ব্যক্তি")
                    FormField(form.address, { viewModel.onEditFormChange(form.copy(address = it)) }, "ঠিকানা")
                    FormField(form.notes, { viewModel.onEditFormChange(form.copy(notes = it)) }, "নোট", singleLine = false)
                }
            },
        )
    }
}

/**
 * Used only by the toolbar button; the content description gives the icon an accessible label.
 */
@Composable
private fun archiveIcon() {
    Icon(Icons.Default.Archive, contentDescription = "আর্কাইভ")
}

/**
 * Info (with the outstanding due), the khata lines and the purchases, then edit and, for an
 * archived supplier, restore. Draws nothing until the supplier is loaded.
 */
@Composable
private fun supplierContent(
    supplier: SupplierProfile?,
    viewModel: SupplierDetailViewModel,
    state: State<SupplierDetailUiState>,
    onOpenPurchase: (String) -> Unit,
) {
    // This guard lets the function take a nullable supplier from the caller without a non-null
    // assertion.
    if (supplier == null) return
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The info section gets the State holder, so it reads the current state itself while the
        // supplier is passed directly.
        SectionCard(title = "সাপ্লায়ারের তথ্য") {
            SupplierInfoSectionContent(supplier, state)(this)
        }
        SectionCard(title = "খাতা") {
            // A missing khata, or a khata with no lines, both become an empty list, so the empty
            // message below covers both cases.
            val lines = state.value.khata?.lines.orEmpty()
            // When the list is empty, only this text is drawn; the forEach that follows runs zero
            // times.
            if (lines.isEmpty()) Text("কোনো লেনদেন নেই", fontSize = 13.sp)
            lines.forEach { line ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // The label falls back to the entry number and then to an empty string, so
                        // a row always gets a non-null title.
                        Text(line.description ?: line.entryNumber.orEmpty(), fontWeight = FontWeight.SemiBold)
                        Text(formatIsoDate(line.date), fontSize = 12.sp)
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        // Zero amounts are hidden. A line with debit 500 and credit 0 shows only
                        // the debit text, followed by its running balance.
                        if (line.debit.signum() != 0) Text("ডেবিট ${formatTaka(line.debit)}", fontSize = 12.sp)
                        if (line.credit.signum() != 0) Text("ক্রেডিট ${formatTaka(line.credit)}", fontSize = 12.sp)
                        // The running balance is always shown, even when both debit and credit are
                        // hidden.
                        Text(formatTaka(line.runningBalance), fontWeight = FontWeight.Bold, fontSize = 12.sp)
                    }
                }
            }
        }
        SectionCard(title = "ক্রয়") {
            // with makes the section object the receiver, and invoke then draws the purchase list;
            // onOpenPurchase is passed through for row taps.
            with(SupplierPurchasesSection(state, onOpenPurchase)) { invoke() }
        }
        // startEditing is expected to fill editForm, which makes the edit dialog appear.
        OutlinedButton(onClick = viewModel::startEditing, modifier = Modifier.fillMaxWidth()) {
            Text("সম্পাদনা করুন")
        }
        // The toolbar hides archiving for an archived supplier; restoring is offered here.
        if (supplier.isArchived) {
            // This calls the same showArchiveDialog as the toolbar, and the dialog words itself
            // for a restore because the supplier is archived.
            Button(onClick = viewModel::showArchiveDialog, modifier = Modifier.fillMaxWidth()) {
                Text("সক্রিয় করুন")
            }
        }
    }
}

@Composable
private fun saveLabel(state: SupplierDetailUiState) {
    // While a save runs, a small spinner replaces the label; the button is also disabled through
    // isSaving.
    if (state.isSaving) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
    else Text("সংরক্ষণ করুন")
}

@Composable
private fun cancelLabel() {
    Text("বাতিল")
}

@Composable
private fun dialogTitle() {
    Text("সাপ্লায়ারের তথ্য সম্পাদনা", fontWeight = FontWeight.Bold)
}
