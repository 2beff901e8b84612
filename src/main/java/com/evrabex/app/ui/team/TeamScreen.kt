/*
 * Shows a team's member list from a view model's state and lets permitted users invite a new
 * member through a dialog. The collected state drives everything: the scaffold shows messages and
 * a refresh action, and the state box picks loading, error, empty or list content. The add dialog
 * appears only while the state holds a form. Each field edit sends a modified copy of that form
 * back to the view model. While the add is in flight, the dialog cannot be dismissed and its
 * buttons are disabled.
 */
package com.evrabex.app.ui.team

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.evrabex.app.ui.components.ChoiceChips
import com.evrabex.app.ui.components.FormField
import com.evrabex.app.ui.components.ManageScaffold
import com.evrabex.app.ui.components.ScreenStateBox
import com.evrabex.app.ui.theme.errorRed

/**
 * টিম ও সদস্য স্ক্রিন; ইমেইল ও রোল দিয়ে নতুন সদস্য যোগ করা যায়।
 */
@Composable
fun TeamScreen(
    viewModel: TeamViewModel,
    onNavigateBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Collection pauses while the lifecycle is below STARTED, and every read of uiState below
    // recomposes when a new state is emitted.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    // The one-shot message goes to the scaffold together with consumeMessage, so the scaffold can
    // clear it once shown.
    ManageScaffold(
        title = "টিম ও সদস্য",
        onNavigateBack = onNavigateBack,
        message = uiState.message,
        onMessageConsumed = viewModel::consumeMessage,
        actions = {
            IconButton(onClick = viewModel::loadMembers) {
                androidx.compose.material3.Icon(
                    Icons.Default.Refresh, contentDescription = "রিফ্রেশ",
                )
            }
        },
        floatingActionButton = {
            if (viewModel.canAddMembers) {
                // When canAddMembers is false the button is not composed at all, so this screen
                // offers no way to open the add dialog.
                FloatingActionButton(onClick = viewModel::showAddMember) {
                    androidx.compose.material3.Icon(
                        Icons.Default.PersonAdd, contentDescription = "সদস্য যোগ",
                    )
                }
            }
        },
    ) { padding ->
        ScreenStateBox(
            isLoading = uiState.isLoading,
            errorMessage = uiState.errorMessage,
            isEmpty = uiState.members.isEmpty(),
            emptyMessage = "কোনো সদস্য নেই",
            contentPadding = padding,
            onRetry = viewModel::loadMembers,
        ) {
            // The caller's modifier is applied to this inner list, not to the scaffold.
            LazyColumn(modifier = modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp)) {
                // Lazy list keys must be unique, so a member without an id falls back to its
                // userId. Two members both lacking an id and sharing a userId would make the list
                // throw.
                items(uiState.members, key = { it.id.ifEmpty { it.userId } }) { member ->
                    TeamMemberRow(member = member)
                }
            }
        }
    }

    // Add member — email + role picker
    uiState.addForm?.let { form ->
        AlertDialog(
            onDismissRequest = { if (!uiState.isAdding) viewModel.dismissAddMember() },
            confirmButton = {
                TextButton(
                    onClick = viewModel::submitAddMember,
                    enabled = !uiState.isAdding && form.email.isNotBlank(),
                ) {
                    // The spinner replaces the label while the add is running, and the button is
                    // disabled then and whenever the email is blank.
                    if (uiState.isAdding) CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                    else Text("আমন্ত্রণ পাঠাও")
                }
            },
            dismissButton = {
                TextButton(onClick = viewModel::dismissAddMember, enabled = !uiState.isAdding) { Text("বাতিল") }
            },
            title = { Text("সদস্য যোগ করো") },
            text = {
                androidx.compose.foundation.layout.Column(
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each keystroke copies the current form with one field changed, so the field
                    // only shows the edit once the view model stores it back into addForm.
                    FormField(
                        value = form.email,
                        onValueChange = { viewModel.onAddFormChange(form.copy(email = it)) },
                        label = "ইমেইল *",
                    )
                    // The name is optional, so a blank name does not disable the submit button.
                    FormField(
                        value = form.name,
                        onValueChange = { viewModel.onAddFormChange(form.copy(name = it)) },
                        label = "নাম (নতুন ব্যবহারকারী হলে)",
                    )
                    Text("রোল", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    // This is called again on every recomposition of the dialog body, so its
                    // result is never cached here.
                    val assignableRoles = viewModel.assignableRoles()
                    if (assignableRoles.isEmpty()) {
                        // The chips below are still composed after this warning, just with no
                        // options to pick.
                        Text("রোল লোড হয়নি", color = errorRed, fontSize = 12.sp)
                    }
                    // Selection is found by matching form.roleId against the role ids. For
                    // example, a roleId matching none of three loaded roles yields null, and no
                    // chip is shown as selected.
                    ChoiceChips(
                        options = assignableRoles,
                        selected = assignableRoles.firstOrNull { it.id == form.roleId },
                        label = { it.name },
                        onSelect = { viewModel.onAddFormChange(form.copy(roleId = it.id)) },
                    )
                    // This add-specific error appears inside the dialog and is separate from the
                    // screen-level errorMessage.
                    uiState.addError?.let {
                        Text(text = it, color = errorRed, fontSize = 13.sp)
                    }
                }
            },
        )
    }

}
