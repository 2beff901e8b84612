/*
 * Expense screen driven by a single ExpenseViewModel state flow. The list, the create dialog and
 * the cancel confirmation are all shown from fields of that state, and every button only calls the
 * view model, which decides what changes. Cancelling takes two steps: the row button calls
 * requestCancelExpense, and the confirmation, which shows while cancelTarget is set, then calls
 * confirmCancelExpense or dismissCancelExpense.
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
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.evrabex.app.domain.model.AppPaymentMethod
import com.evrabex.app.ui.components.ChoiceChips
import com.evrabex.app.ui.components.ConfirmActionDialog
import com.evrabex.app.ui.components.ErrorBanner
import com.evrabex.app.ui.components.FormField
import com.evrabex.app.ui.components.ListCard
import com.evrabex.app.ui.components.ManageScaffold
import com.evrabex.app.ui.components.ScreenStateBox
import com.evrabex.app.ui.components.StatusPill
import com.evrabex.app.ui.components.formatIsoDate
import com.evrabex.app.ui.components.formatTaka
import com.evrabex.app.ui.theme.errorRed

/**
 * Expense list: the recorded expenses, a dialog to record one (branch, category, payment account,
 * method, amount, reference, note) and cancelling an expense with a reason.
 */
@Composable
fun ExpenseListScreen(
    viewModel: ExpenseViewModel,
    onBack: () -> Unit,
    onCategoryClick: () -> Unit
) {
    // One state object drives the list, both dialogs and the error text. Collection pauses while
    // the screen is below STARTED.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // The snackbar shows each new expenseSuccessMessage value. Because the scaffold keys its
    // effect on that value, repeating the same text does not show it again.
    ManageScaffold(
        title = "খরচ",
        onNavigateBack = onBack,
        message = state.expenseSuccessMessage,
        actions = {
            IconButton(onClick = onCategoryClick) { Icon(Icons.Filled.Category, contentDescription = "খরচের ক্যাটাগরি") }
            IconButton(onClick = viewModel::loadExpenses) { Icon(Icons.Filled.Refresh, contentDescription = "রিফ্রেশ") }
        },
        floatingActionButton = {
            FloatingActionButton(onClick = viewModel::showCreateExpenseDialog) { Icon(Icons.Filled.Add, contentDescription = "খরচ যোগ করুন") }
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // The banner sits above the state box, so it stays visible whether the list is
            // loading, empty or filled.
            state.errorMessage?.let { ErrorBanner(it, Modifier.padding(16.dp)) }
            // ScreenStateBox handles only loading and empty here; errors go through the banner
            // above.
            ScreenStateBox(
                isLoading = state.isLoading,
                errorMessage = null,
                isEmpty = state.expenses.isEmpty(),
                emptyMessage = "কোনো খরচ নেই। + চেপে যোগ করুন।"
            ) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Rows are keyed by expense id, so the ids must be unique within the list.
                    items(state.expenses, key = { it.id }) { expense ->
                        ListCard(modifier = Modifier.fillMaxWidth()) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // weight(1f) gives the expense number all the space the status
                                // pill leaves, so a long number wraps instead of pushing the pill
                                // off the row.
                                Text(expense.expenseNumber, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                                StatusPill(expense.status)
                            }
                            // The category name and payment method are shown as the model holds
                            // them, joined by a bullet.
                            Text("${expense.categoryName} • ${expense.paymentMethod}", fontSize = 13.sp)
                            // The amount is rounded to two decimals half-up, so 1234.5 shows as ৳
                            // 1,234.50.
                            Text(formatTaka(expense.amount), fontSize = 15.sp, fontWeight = FontWeight.Bold)
                            // Only the first ten characters are parsed, so any time part of the
                            // date is dropped.
                            Text(
                                formatIsoDate(expense.expenseDate),
                                fontSize = 12.sp,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                            // The reference and note lines are left out entirely when null, but an
                            // empty string still produces a line.
                            expense.reference?.let {
                                Text("রেফারেন্স: $it", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                            expense.note?.let {
                                Text(it, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                            // The view model decides whether a row may be cancelled. The button
                            // only calls requestCancelExpense, and the cancel itself runs from the
                            // confirmation dialog at the end of the screen.
                            if (viewModel.isCancellable(expense)) {
                                TextButton(onClick = { viewModel.requestCancelExpense(expense) }) {
                                    Text("বাতিল করুন", color = errorRed)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // The create dialog is composed only while its flag is set. Back, an outside tap and the
    // cancel button all call dismissCreateExpenseDialog.
    if (state.isCreateExpenseDialogVisible) {
        AlertDialog(
            onDismissRequest = viewModel::dismissCreateExpenseDialog,
            title = { Text("নতুন খরচ") },
            confirmButton = {
                TextButton(onClick = viewModel::submitExpense, enabled = !state.isSubmittingExpense) {
                    // The confirm button is disabled while a submit is running, so repeated taps
                    // cannot send a second one.
                    Text(if (state.isSubmittingExpense) "সেভ হচ্ছে…" else "সেভ")
                }
            },
            dismissButton = { TextButton(onClick = viewModel::dismissCreateExpenseDialog) { Text("বাতিল") } },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Text("শাখা", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    // Each chip row maps the stored id back to its object with find. If the id is
                    // null or not in the list, no chip is checked. Selecting a chip passes only
                    // its id to the view model.
                    ChoiceChips(
                        options = state.branches,
                        selected = state.branches.find { it.id == state.selectedBranchId },
                        label = { it.name },
                        onSelect = { viewModel.onBranchSelected(it.id) }
                    )
                    Text("ক্যাটাগরি", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    ChoiceChips(
                        options = state.categories,
                        selected = state.categories.find { it.id == state.selectedCategoryId },
                        label = { it.name },
                        onSelect = { viewModel.onCategorySelected(it.id) }
                    )
                    Text("কোন হিসাব থেকে পরিশোধ", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    // Account chips are labelled with the code, then the name. For example, code
                    // 1010 and name Cash give "1010 Cash".
                    ChoiceChips(
                        options = state.paymentAccounts,
                        selected = state.paymentAccounts.find { it.id == state.selectedPaymentAccountId },
                        label = { "${it.code} ${it.name}" },
                        onSelect = { viewModel.onPaymentAccountSelected(it.id) }
                    )
                    Text("পেমেন্ট পদ্ধতি", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    // Payment methods come from all entries of the enum rather than from the
                    // state, and each is compared directly with selectedPaymentMethod.
                    ChoiceChips(
                        options = AppPaymentMethod.entries,
                        selected = state.selectedPaymentMethod,
                        label = { it.displayName },
                        onSelect = viewModel::onPaymentMethodChanged
                    )
                    // The arguments are positional: value, change handler, label. numeric only
                    // switches the keyboard, so the amount reaches the view model as raw text.
                    FormField(state.expenseAmount, viewModel::onAmountChanged, "টাকার পরিমাণ *", numeric = true)
                    FormField(state.expenseReference, viewModel::onReferenceChanged, "রেফারেন্স")
                    FormField(state.expenseNote, viewModel::onNoteChanged, "নোট")
                    // errorMessage is shown inside the dialog as well as in the banner behind it.
                    state.errorMessage?.let { Text(it, color = errorRed, fontSize = 13.sp) }
                }
            }
        )
    }

    // The confirmation stays up for as long as cancelTarget is non-null. It asks for a reason, and
    // confirming, dismissing and the busy flag are all routed through the view model.
    state.cancelTarget?.let { target ->
        ConfirmActionDialog(
            title = "খরচ বাতিল",
            message = "${target.expenseNumber} (${formatTaka(target.amount)}) বাতিল করবেন?",
            confirmLabel = "নিশ্চিত করুন",
            onConfirm = viewModel::confirmCancelExpense,
            onDismiss = viewModel::dismissCancelExpense,
            isBusy = state.isCancelling,
            reasonLabel = "কারণ"
        )
    }
}
