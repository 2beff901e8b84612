/*
 * Shows the expense categories held by an ExpenseCategoryViewModel as a list of cards and edits
 * one category at a time in a dialog. The view model owns all state: the screen reads its uiState
 * and sends every action back through view model calls. Loading, error and empty flags go to
 * ScreenStateBox, which also gets load as its retry action. The dialog exists only while the state
 * holds a form. It builds a changed copy of that form on each keystroke or chip tap, so what it
 * shows is whatever form the view model sends back.
 */
package com.evrabex.app.ui.expense

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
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
import com.evrabex.app.ui.components.ListCard
import com.evrabex.app.ui.components.ManageScaffold
import com.evrabex.app.ui.components.ScreenStateBox
import com.evrabex.app.ui.components.StatusBadge
import com.evrabex.app.ui.theme.errorRed

/**
 * Expense Category management screen.
 */
@Composable
fun ExpenseCategoryScreen(
    viewModel: ExpenseCategoryViewModel,
    onNavigateBack: () -> Unit
) {
    // collectAsStateWithLifecycle recomposes the screen on each new state and stops collecting
    // while the lifecycle is below STARTED.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // The add button only calls showCreateForm; the dialog further down appears once the view
    // model puts a form into the state.
    ManageScaffold(
        title = "খরচের ক্যাটাগরি",
        onNavigateBack = onNavigateBack,
        message = state.message,
        onMessageConsumed = viewModel::consumeMessage,
        floatingActionButton = {
            FloatingActionButton(onClick = viewModel::showCreateForm) { Icon(Icons.Filled.Add, contentDescription = "যোগ করুন") }
        }
    ) { padding ->
        ScreenStateBox(
            isLoading = state.isLoading,
            errorMessage = state.errorMessage,
            isEmpty = state.categories.isEmpty(),
            emptyMessage = "কোনো ক্যাটাগরি নেই। + চেপে যোগ করুন।",
            contentPadding = padding,
            onRetry = viewModel::load
        ) {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Keying by id keeps each card's identity when the list is reordered or one
                // category changes; LazyColumn throws if two categories share an id.
                items(state.categories, key = { it.id }) { category ->
                    ListCard(modifier = Modifier.fillMaxWidth()) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            // weight(1f) gives the text column all width left over after the active
                            // switch, so long names wrap instead of pushing the switch off the
                            // card.
                            Column(
                                modifier = Modifier.weight(1f),
                                horizontalAlignment = Alignment.Start,
                                verticalArrangement = Arrangement.spacedBy(2.dp)
                            ) {
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                                ) {
                                    Text(category.name, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                                    // A category with a null code gets an empty string as the
                                    // badge label.
                                    StatusBadge(
                                        label = category.code.orEmpty(),
                                        color = MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                }
                                // This null check smart-casts description, so the Text below takes
                                // it as a non-null String.
                                if (category.description != null) {
                                    Text(
                                        category.description,
                                        fontSize = 12.sp,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                }
                            }
                            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                // The callback ignores the switch's new Boolean value and passes
                                // the whole category, so the view model decides the new active
                                // state. The switch moves only when a state with an updated
                                // category arrives.
                                Switch(checked = category.isActive, onCheckedChange = { viewModel.toggleActive(category) })
                            }
                        }
                    }
                }
            }
        }
    }

    // Save is enabled only when no save is running, name and code are not blank and an account is
    // chosen; description may stay empty. For example, name "Rent" with code "  " keeps Save
    // disabled. Dismissing and cancelling both go to dismissForm.
    state.form?.let { form ->
        AlertDialog(
            onDismissRequest = viewModel::dismissForm,
            title = { Text("ক্যাটাগরি") },
            confirmButton = {
                TextButton(
                    onClick = viewModel::saveCategory,
                    enabled = !state.isSaving && form.name.isNotBlank() && form.code.isNotBlank() && form.expenseAccountId != null
                ) { Text(if (state.isSaving) "সেভ হচ্ছে…" else "সেভ") }
            },
            dismissButton = { TextButton(onClick = viewModel::dismissForm) { Text("বাতিল") } },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Each field passes a copy of the current form with one property changed, and
                    // the screen keeps no local text state. Typed text therefore shows only after
                    // the view model emits the new form.
                    FormField(form.name, { viewModel.onFormChange(form.copy(name = it)) }, "নাম *")
                    FormField(form.code, { viewModel.onFormChange(form.copy(code = it)) }, "কোড *")
                    FormField(form.description, { viewModel.onFormChange(form.copy(description = it)) }, "বিবরণ")
                    Text("কোন খরচের হিসাবে যাবে", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    // With no expense accounts the chips below get an empty list, so
                    // expenseAccountId cannot be set here and Save stays disabled.
                    if (state.expenseAccounts.isEmpty()) {
                        Text(
                            "কোনো Expense account নেই। আগে \"হিসাবের তালিকা\" থেকে একটি তৈরি করুন।",
                            color = errorRed, fontSize = 12.sp
                        )
                    }
                    // The selected chip is found by id. If the form's expenseAccountId matches no
                    // listed account, find returns null and no chip is highlighted, although the
                    // id stays in the form and still enables Save.
                    ChoiceChips(
                        options = state.expenseAccounts,
                        selected = state.expenseAccounts.find { it.id == form.expenseAccountId },
                        label = { "${it.code} ${it.name}" },
                        onSelect = { viewModel.onFormChange(form.copy(expenseAccountId = it.id)) }
                    )
                }
            }
        )
    }
}
