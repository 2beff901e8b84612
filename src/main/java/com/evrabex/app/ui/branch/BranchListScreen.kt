/*
 * Renders the branch management screen entirely from the `uiState` flow of `BranchViewModel` and
 * sends every user action back to the view model, so the composables here hold no branch data of
 * their own. `BranchListScreen` collects the state and chooses between a full-screen spinner, an
 * empty view and the branch list. It then overlays the add dialog, the edit dialog and the archive
 * confirmation, each driven by its own state field. `BranchItemCard` and `AddBranchDialog` take
 * plain values and callbacks only. A success message is shown in the snackbar first and cleared in
 * the view model afterwards.
 */
package com.evrabex.app.ui.branch

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.evrabex.app.domain.model.Branch
import com.evrabex.app.ui.components.ConfirmActionDialog
import com.evrabex.app.ui.theme.BorderColor
import com.evrabex.app.ui.theme.BrandTerracotta
import com.evrabex.app.ui.theme.TextDark
import com.evrabex.app.ui.theme.TextMuted
import com.evrabex.app.ui.components.EmptyStateView
import com.evrabex.app.ui.components.ErrorBanner
import com.evrabex.app.ui.components.FormField
import com.evrabex.app.ui.components.FullScreenLoading

/**
 * Shared by the Scaffold background, the custom top bar row and `containerColor`, so the bar and
 * the content area have the same fill.
 */
private val ScreenBg = Color(0xFFF9F7F4)
/**
 * Container colour for each branch card, set through `CardDefaults.cardColors` in
 * `BranchItemCard`.
 */
private val CardBg = Color(0xFFFFFFFF)

/**
 * Branch management screen: lists branches and hosts the add, edit and archive dialogs.
 */
@Composable
fun BranchListScreen(
    viewModel: BranchViewModel,
    onNavigateBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Collection pauses while the lifecycle is below STARTED. Every new state recomposes the
    // screen, and the dialogs below are shown or hidden purely from these fields.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Kept with `remember` so the same host, and any snackbar it is showing, survives
    // recompositions; a fresh host on each recomposition would drop the current snackbar.
    val snackbarHost = remember { SnackbarHostState() }

    // Show the success message in the snackbar, then clear it
    LaunchedEffect(uiState.successMessage) {
        // The effect restarts only when the message value changes. `showSnackbar` suspends until
        // the snackbar is dismissed or times out, so the clear call runs after it has been seen.
        // If the screen leaves composition first, the coroutine is cancelled and the clear call is
        // skipped.
        uiState.successMessage?.let { msg ->
            snackbarHost.showSnackbar(msg)
            // Runs only after `showSnackbar` returns, so the view model's message stays set for
            // the whole time it is on screen.
            viewModel.clearSuccessMessage()
        }
    }

    // A plain Row serves as the top bar. The content lambda's `paddingValues` accounts for its
    // measured height and for the status bar inset that `statusBarsPadding` adds.
    Scaffold(
        modifier = modifier
            .fillMaxSize()
            .background(ScreenBg),
        topBar = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(ScreenBg)
                    .statusBarsPadding()
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Left group: the back button, which only calls `onNavigateBack`, and the screen
                // title.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Back", tint = TextDark)
                    }
                    Spacer(modifier = Modifier.width(4.dp))
                    Text(
                        text = "শাখা সমূহ (Branches)",
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        color = TextDark
                    )
                }
                // Right group: refresh and add actions, spread away from the title by
                // `SpaceBetween`.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Reloads directly through the view model. When branches are already listed,
                    // the list stays visible during the reload, because the spinner below needs an
                    // empty list.
                    IconButton(onClick = { viewModel.loadBranches() }) {
                        Icon(Icons.Default.Refresh, contentDescription = "Refresh list", tint = TextMuted)
                    }
                    // A clickable 36dp circle is used here instead of an IconButton, so its touch
                    // area is exactly the drawn circle. Tapping it only asks the view model to
                    // show the add dialog.
                    Box(
                        modifier = Modifier
                            .padding(end = 8.dp)
                            .size(36.dp)
                            .background(BrandTerracotta, CircleShape)
                            .clickable { viewModel.showAddBranchDialog() },
                        contentAlignment = Alignment.Center
                    ) {
                        // The white icon at 20dp sits centred on the terracotta circle.
                        Icon(Icons.Default.Add, contentDescription = "Add Branch", tint = Color.White, modifier = Modifier.size(20.dp))
                    }
                }
            }
        },
        snackbarHost = {
            SnackbarHost(hostState = snackbarHost)
        },
        containerColor = ScreenBg
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Error handling container
            uiState.errorMessage?.let { error ->
                ErrorBanner(
                    message = error,
                    modifier = Modifier.padding(bottom = 8.dp)
                )
            }

            // Content Loading states
            if (uiState.isLoading && uiState.branches.isEmpty()) {
                // Full-screen loading appears only when there is nothing to show yet; for example,
                // loading with 0 branches shows the spinner, while loading with 3 branches keeps
                // the list.
                FullScreenLoading()
            } else if (uiState.branches.isEmpty()) {
                // Reached when loading has finished and the list is empty. If `errorMessage` is
                // also set, the error banner above and this empty view appear together.
                EmptyStateView(
                    message = "কোনো শাখা পাওয়া যায়নি। উপরে + আইকনে ক্লিক করে নতুন শাখা যোগ করুন।"
                )
            } else {
                // Branch list
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(top = 4.dp, bottom = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Keying by `id` lets each row keep its composition state when the list
                    // changes order. LazyColumn requires keys to be unique, so two branches with
                    // the same id in one list would throw.
                    items(
                        items = uiState.branches,
                        key = { it.id }
                    ) { branch ->
                        BranchItemCard(
                            branch = branch,
                            canManage = viewModel.canManageBranches,
                            onEdit = { viewModel.startEditBranch(branch) },
                            onArchive = { viewModel.requestArchiveBranch(branch) }
                        )
                    }
                }
            }
        }
    }

    // Add branch dialog
    if (uiState.isAddBranchDialogVisible) {
        // Receives the whole `uiState` plus method references. The dialog therefore shows exactly
        // the input values the view model holds and never keeps its own copies.
        AddBranchDialog(
            uiState = uiState,
            onNameChange = viewModel::onBranchNameChange,
            onCodeChange = viewModel::onBranchCodeChange,
            onAddressChange = viewModel::onAddressChange,
            onPhoneChange = viewModel::onPhoneChange,
            onEmailChange = viewModel::onEmailChange,
            onDefaultChange = viewModel::onDefaultChange,
            onSave = viewModel::createBranch,
            onDismiss = viewModel::dismissAddBranchDialog
        )
    }

    // ── Edit dialog ────────────────────────────────────────────────────────────
    uiState.editingBranch?.let {
        // Shown while `editingBranch` is non-null. The fields read `editNameInput` and
        // `editCodeInput`, not the branch object itself. Back press and outside taps both call
        // `dismissEditBranch`. The archive confirmation that follows works the same way from
        // `archiveTarget` and passes `isActionWorking` as its busy flag.
        AlertDialog(
            onDismissRequest = viewModel::dismissEditBranch,
            title = { Text("শাখা সম্পাদনা", fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Only name and code can be edited here; address, phone, email and the default
                    // flag are edited only in the add dialog.
                    FormField(value = uiState.editNameInput, onValueChange = viewModel::onEditNameChange, label = "শাখার নাম *")
                    FormField(value = uiState.editCodeInput, onValueChange = viewModel::onEditCodeChange, label = "কোড")
                }
            },
            confirmButton = {
                TextButton(onClick = viewModel::saveBranchEdit, enabled = !uiState.isActionWorking && uiState.editNameInput.isNotBlank()) {
                    // Save is enabled only when no action is running and the trimmed name is
                    // non-empty; a name of "  " keeps it disabled. While the action runs, a small
                    // spinner replaces the label.
                    if (uiState.isActionWorking) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                    else Text("সংরক্ষণ করুন", color = BrandTerracotta)
                }
            },
            dismissButton = { TextButton(onClick = viewModel::dismissEditBranch) { Text("বাতিল") } }
        )
    }

    // ── Archive confirm ────────────────────────────────────────────────────────
    uiState.archiveTarget?.let { target ->
        ConfirmActionDialog(
            title = "শাখা বন্ধ করবেন?",
            message = "${target.name} নিষ্ক্রিয় হবে, নতুন বিক্রি বা স্টকে আর দেখাবে না। পুরোনো হিসাব থেকে যাবে।",
            confirmLabel = "বন্ধ করুন",
            onConfirm = { viewModel.confirmArchiveBranch() },
            onDismiss = viewModel::dismissArchiveBranch,
            isBusy = uiState.isActionWorking
        )
    }
}

/**
 * A display-only row. With the default `canManage = false` it shows no actions, and the archive
 * button is also hidden for the default branch, so the default branch cannot be archived from this
 * list.
 */
@Composable
private fun BranchItemCard(
    branch: Branch,
    canManage: Boolean = false,
    onEdit: () -> Unit = {},
    onArchive: () -> Unit = {}
) {
    // The border uses the same 14dp rounded shape as the card so the outline follows its corners.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, BorderColor, RoundedCornerShape(14.dp)),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = CardBg),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        // Layout is the icon block, then a text column weighted to fill the free width, then the
        // action buttons pinned at the end.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Icon block
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .background(Color(0xFFFFEDE5), RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center
            ) {
                // A decorative icon with a null `contentDescription`, so screen readers skip it.
                Icon(
                    imageVector = Icons.Default.Storefront,
                    contentDescription = null,
                    tint = BrandTerracotta,
                    modifier = Modifier.size(24.dp)
                )
            }

            Spacer(modifier = Modifier.width(12.dp))

            // Texts details
            Column(
                modifier = Modifier.weight(1f)
            ) {
                // The name and the default badge sit on one row; the badge appears right after the
                // name text.
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = branch.name,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        color = TextDark
                    )
                    // Only the branch flagged `isDefault` gets the badge.
                    if (branch.isDefault) {
                        Box(
                            modifier = Modifier
                                .background(Color(0xFFE8F5E9), RoundedCornerShape(6.dp))
                                .padding(horizontal = 6.dp, vertical = 2.dp)
                        ) {
                            Text("প্রধান শাখা", fontSize = 10.sp, fontWeight = FontWeight.Bold, color = Color(0xFF2E7D32))
                        }
                    }
                }
                // The code line is skipped only when `code` is null; an empty string still renders
                // the label with nothing after it.
                branch.code?.let { code ->
                    Text(
                        text = "কোড: $code",
                        fontSize = 12.sp,
                        color = TextMuted
                    )
                }
            }

            // The value comes from `viewModel.canManageBranches`, which is read each time the list
            // composes.
            if (canManage) {
                // Tapping edit calls `startEditBranch`, which fills the edit dialog's inputs in
                // `BranchListScreen`.
                IconButton(onClick = onEdit) {
                    Icon(Icons.Default.Edit, "সম্পাদনা", Modifier.size(18.dp), tint = BrandTerracotta)
                }
                // Archiving is offered only for branches that are not the default, even to users
                // who can manage branches.
                if (!branch.isDefault) {
                    IconButton(onClick = onArchive) {
                        Icon(Icons.Default.Archive, "বন্ধ করুন", Modifier.size(18.dp), tint = MaterialTheme.colorScheme.error)
                    }
                }
            }
        }
    }
}

/**
 * Stateless form: every value and error comes from `uiState`, and each keystroke goes back through
 * its callback. Text typed here appears only once the view model updates the matching input field.
 */
@Composable
private fun AddBranchDialog(
    uiState: BranchUiState,
    onNameChange: (String) -> Unit,
    onCodeChange: (String) -> Unit,
    onAddressChange: (String) -> Unit,
    onPhoneChange: (String) -> Unit,
    onEmailChange: (String) -> Unit,
    onDefaultChange: (Boolean) -> Unit,
    onSave: () -> Unit,
    onDismiss: () -> Unit
) {
    // `onDismissRequest` is not gated on `isSubmitting`, so back press or an outside tap still
    // calls `onDismiss` during a submit, even though both buttons are disabled then.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                text = "নতুন শাখা যোগ করুন",
                fontWeight = FontWeight.Bold,
                fontSize = 18.sp
            )
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // A supporting-text lambda is built only when `nameError` is non-null; otherwise
                // null is passed, and the field reserves no space for an error line.
                OutlinedTextField(
                    value = uiState.branchNameInput,
                    onValueChange = onNameChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("শাখার নাম *") },
                    isError = uiState.nameError != null,
                    singleLine = true,
                    supportingText = uiState.nameError?.let { err ->
                        { Text(text = err, color = MaterialTheme.colorScheme.error) }
                    }
                )

                // Same error pattern as the name field, driven by `codeError`.
                OutlinedTextField(
                    value = uiState.branchCodeInput,
                    onValueChange = onCodeChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("কোড (যেমন: BR-01) / ঐচ্ছিক") },
                    isError = uiState.codeError != null,
                    singleLine = true,
                    supportingText = uiState.codeError?.let { err ->
                        { Text(text = err, color = MaterialTheme.colorScheme.error) }
                    }
                )

                // Address, phone and email have no error state, so any checking of these values is
                // not shown on these fields.
                OutlinedTextField(
                    value = uiState.addressInput,
                    onValueChange = onAddressChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("ঠিকানা / ঐচ্ছিক") },
                    singleLine = true
                )

                // Single-line field, like the others, so each value stays on one row.
                OutlinedTextField(
                    value = uiState.phoneInput,
                    onValueChange = onPhoneChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("ফোন নম্বর / ঐচ্ছিক") },
                    singleLine = true
                )

                OutlinedTextField(
                    value = uiState.emailInput,
                    onValueChange = onEmailChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("ইমেইল / ঐচ্ছিক") },
                    singleLine = true
                )

                // Default toggle checkbox wrapper
                Row(
                    modifier = Modifier
                        .clickable { onDefaultChange(!uiState.isDefaultInput) },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // The checkbox and its surrounding Row both go through `onDefaultChange`. The
                    // Row sends the negation of the current value, and the checkbox sends its new
                    // checked value, so both give the same result.
                    Checkbox(
                        checked = uiState.isDefaultInput,
                        onCheckedChange = onDefaultChange,
                        colors = CheckboxDefaults.colors(
                            checkedColor = BrandTerracotta
                        )
                    )
                    // A small gap between the checkbox and its label.
                    Spacer(modifier = Modifier.width(4.dp))
                    Text(
                        text = "ডিফল্ট / প্রধান শাখা হিসেবে সেট করুন",
                        fontSize = 13.sp,
                        color = TextDark
                    )
                }
            }
        },
        confirmButton = {
            Button(
                onClick = onSave,
                enabled = !uiState.isSubmitting,
                colors = ButtonDefaults.buttonColors(
                    containerColor = BrandTerracotta
                )
            ) {
                // While submitting, Save is disabled and shows a spinner, so a second tap cannot
                // start another create. Unlike the edit dialog, a blank name does not disable Save
                // here; the name problem is shown through `nameError` instead.
                if (uiState.isSubmitting) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = Color.White,
                        strokeWidth = 2.dp
                    )
                } else {
                    Text("সংরক্ষণ করুন")
                }
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                enabled = !uiState.isSubmitting
            ) {
                // Cancel is disabled while `isSubmitting` is true, matching the Save button.
                Text("বাতিল")
            }
        }
    )
}
