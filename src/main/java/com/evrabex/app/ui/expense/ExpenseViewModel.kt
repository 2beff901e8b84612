/*
 * Holds the state for the expense screen: it loads the organization's expenses and the form's
 * metadata (branches, categories and active asset ledger accounts), runs the create-expense dialog
 * and handles the cancel-expense flow. All state lives in one immutable ExpenseUiState, which is
 * published through a StateFlow and replaced only with update and copy. A submission checks the
 * selections and the amount, sends the expense through FinanceRepository with an idempotency key,
 * then reloads the list. Cancellation goes through OperationsRepository. Every entry point that
 * needs the active organization id from SecureStorage quietly does nothing when there is none.
 */
package com.evrabex.app.ui.expense

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.evrabex.app.data.local.SecureStorage
import com.evrabex.app.domain.model.AppPaymentMethod
import com.evrabex.app.domain.model.ExpenseRecord
import com.evrabex.app.domain.repository.FinanceRepository
import com.evrabex.app.domain.repository.OperationsRepository
import com.evrabex.app.domain.repository.SalesRepository

import java.math.BigDecimal
import java.util.UUID

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * When operationsRepository is null, cancellation is switched off: isCancellable returns false and
 * confirmCancelExpense returns at once.
 */
class ExpenseViewModel(
    private val financeRepository: FinanceRepository,
    private val salesRepository: SalesRepository,
    private val secureStorage: SecureStorage,
    private val operationsRepository: OperationsRepository? = null,
) : ViewModel() {

    /**
     * This class is the only writer; the UI reads the read-only uiState view.
     */
    private val _uiState = MutableStateFlow(ExpenseUiState())
    val uiState: StateFlow<ExpenseUiState> = _uiState.asStateFlow()

    /**
     * loadExpenses runs first, so isLoading is already true before the metadata requests start.
     */
    init {
        loadExpenses()
        loadMetadata()
    }

    fun loadMetadata() {
        // With no active organization this returns without changing state, so no error is shown.
        val orgId = secureStorage.getActiveOrganizationId() ?: return
        
        // The three loads run one after another in one coroutine. Each one changes state only on
        // success, so a failed load leaves its earlier values in place and the next load still
        // runs.
        viewModelScope.launch {
            // Load branches
            salesRepository.getBranches(orgId).onSuccess { branches ->
                val defaultBranchId = branches.firstOrNull { it.isDefault }?.id ?: branches.firstOrNull()?.id
                // The default branch is the first flagged isDefault, else the first branch, else
                // null. For example, [A, B(default)] selects B. A null selection later blocks
                // submitExpense. Calling this again resets any branch the user picked.
                _uiState.update {
                    it.copy(
                        branches = branches,
                        selectedBranchId = defaultBranchId
                    )
                }
            }

            // Load expense categories
            financeRepository.getExpenseCategories(orgId).onSuccess { cats ->
                _uiState.update {
                    // The first category is preselected. An empty list gives null, and then
                    // submitExpense reports "Please select an expense category."
                    it.copy(
                        categories = cats,
                        selectedCategoryId = cats.firstOrNull()?.id
                    )
                }
            }

            // Load ledger accounts, keeping only active ASSET accounts
            financeRepository.getLedgerAccounts(orgId).onSuccess { accounts ->
                val assets = accounts.filter { it.type == "ASSET" && it.isActive }
                // Only active accounts of type ASSET can be chosen for payment. If none are left,
                // the selected account is null and submission is blocked.
                _uiState.update {
                    it.copy(
                        paymentAccounts = assets,
                        selectedPaymentAccountId = assets.firstOrNull()?.id
                    )
                }
            }
        }
    }

    fun loadExpenses() {
        val orgId = secureStorage.getActiveOrganizationId() ?: return
        // Clearing errorMessage here removes a stale error from an earlier attempt.
        _uiState.update { it.copy(isLoading = true, errorMessage = null) }
        
        viewModelScope.launch {
            val result = financeRepository.getExpenses(orgId)
            result.onSuccess { expenses ->
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        expenses = expenses
                    )
                }
            }.onFailure { e ->
                _uiState.update {
                    // On failure the previously loaded expenses stay in state; only the loading
                    // flag and the error change.
                    it.copy(
                        isLoading = false,
                        errorMessage = e.message ?: "Failed to load expenses"
                    )
                }
            }
        }
    }

    fun showCreateExpenseDialog() {
        _uiState.update {
            // Each opening clears the text fields and creates a new idempotency key. The branch,
            // category, account and payment-method selections carry over from before.
            it.copy(
                isCreateExpenseDialogVisible = true,
                expenseAmount = "",
                expenseReference = "",
                expenseNote = "",
                activeIdempotencyKey = UUID.randomUUID().toString(),
                errorMessage = null,
                expenseSuccessMessage = null
            )
        }
    }

    fun dismissCreateExpenseDialog() {
        // This only hides the dialog. The typed fields and the idempotency key stay until the
        // dialog is opened again.
        _uiState.update { it.copy(isCreateExpenseDialogVisible = false) }
    }

    fun onBranchSelected(branchId: String) {
        _uiState.update { it.copy(selectedBranchId = branchId) }
    }

    fun onCategorySelected(catId: String) {
        _uiState.update { it.copy(selectedCategoryId = catId) }
    }

    fun onPaymentAccountSelected(accId: String) {
        _uiState.update { it.copy(selectedPaymentAccountId = accId) }
    }

    fun onPaymentMethodChanged(method: AppPaymentMethod) {
        _uiState.update { it.copy(selectedPaymentMethod = method) }
    }

    fun onAmountChanged(amount: String) {
        _uiState.update { it.copy(expenseAmount = amount) }
    }

    fun onReferenceChanged(ref: String) {
        _uiState.update { it.copy(expenseReference = ref) }
    }

    fun onNoteChanged(note: String) {
        _uiState.update { it.copy(expenseNote = note) }
    }

    fun submitExpense() {
        val currentState = _uiState.value
        // Stops a second submission while one is in flight. The flag is set before the coroutine
        // launches, so a quick second tap sees it.
        if (currentState.isSubmittingExpense) return

        val orgId = secureStorage.getActiveOrganizationId() ?: return

        // The checks run in order (branch, category, account, amount), and only the first failing
        // one sets its message.
        if (currentState.selectedBranchId == null) {
            _uiState.update { it.copy(errorMessage = "Please select a branch.") }
            return
        }
        if (currentState.selectedCategoryId == null) {
            _uiState.update { it.copy(errorMessage = "Please select an expense category.") }
            return
        }
        if (currentState.selectedPaymentAccountId == null) {
            _uiState.update { it.copy(errorMessage = "Please select a payment account.") }
            return
        }
        // The amount is trimmed and parsed once as a BigDecimal and that value is sent, so "12.10"
        // is sent as 12.10 with no binary rounding. Zero, negative and unparsable input stop here
        // with an error.
        val amtValue = currentState.expenseAmount.trim().toBigDecimalOrNull()
        if (amtValue == null || amtValue <= BigDecimal.ZERO) {
            _uiState.update { it.copy(errorMessage = "Please enter an amount greater than 0.") }
            return
        }

        _uiState.update { it.copy(isSubmittingExpense = true, errorMessage = null) }

        viewModelScope.launch {
            // Uses the state captured before launch, so edits made during the request are not
            // sent. A blank reference or note is sent as null, and expenseDate is left null.
            val result = financeRepository.createExpense(
                organizationId = orgId,
                branchId = currentState.selectedBranchId,
                categoryId = currentState.selectedCategoryId,
                amount = amtValue,
                paymentMethod = currentState.selectedPaymentMethod.apiValue,
                paymentAccountId = currentState.selectedPaymentAccountId,
                reference = currentState.expenseReference.takeIf { it.isNotBlank() },
                note = currentState.expenseNote.takeIf { it.isNotBlank() },
                expenseDate = null,
                idempotencyKey = currentState.activeIdempotencyKey
            )

            result.onSuccess { record ->
                _uiState.update {
                    /**
                     * On success the dialog closes and a new key replaces the old one, so the next
                     * expense is not taken as a repeat of this one. The message uses the number
                     * and amount returned by the server.
                     */
                    it.copy(
                        isSubmittingExpense = false,
                        isCreateExpenseDialogVisible = false,
                        expenseSuccessMessage = "Expense logged: ${record.expenseNumber} (৳${record.amount})",
                        activeIdempotencyKey = UUID.randomUUID().toString()
                    )
                }
                // Reloads so the new record appears; this also shows the loading state again.
                loadExpenses()
            }.onFailure { e ->
                _uiState.update {
                    // On failure the dialog stays open and the key is unchanged, so a retry sends
                    // the same idempotency key.
                    it.copy(
                        isSubmittingExpense = false,
                        errorMessage = e.message ?: "Failed to log expense"
                    )
                }
            }
        }
    }

    // --- Cancel expense ---

    fun isCancellable(expense: ExpenseRecord): Boolean =
        operationsRepository != null && !expense.status.equals("CANCELLED", ignoreCase = true)

    /**
     * Requests for an expense that isn't cancellable are ignored, so cancelTarget is never set for
     * one.
     */
    fun requestCancelExpense(expense: ExpenseRecord) {
        if (isCancellable(expense)) _uiState.update { it.copy(cancelTarget = expense) }
    }

    fun dismissCancelExpense() {
        _uiState.update { it.copy(cancelTarget = null) }
    }

    fun confirmCancelExpense(reason: String) {
        val ops = operationsRepository ?: return
        val orgId = secureStorage.getActiveOrganizationId() ?: return
        val target = _uiState.value.cancelTarget ?: return
        _uiState.update { it.copy(isCancelling = true) }
        viewModelScope.launch {
            // Both outcomes clear cancelTarget and close the dialog. On failure, errorMessage
            // becomes the exception's message, which can be null.
            ops.cancelExpense(orgId, target.id, reason).onSuccess {
                _uiState.update {
                    it.copy(
                        isCancelling = false,
                        cancelTarget = null,
                        expenseSuccessMessage = "${target.expenseNumber} বাতিল হয়েছে",
                    )
                }
                // Reloads the list so the cancelled expense shows its new status.
                loadExpenses()
            }.onFailure { e ->
                _uiState.update { it.copy(isCancelling = false, cancelTarget = null, errorMessage = e.message) }
            }
        }
    }

    /**
     * Passes its dependencies straight through. The unchecked cast means every requested class
     * gets an ExpenseViewModel, whatever modelClass asks for.
     */
    class Factory(
        private val financeRepository: FinanceRepository,
        private val salesRepository: SalesRepository,
        private val secureStorage: SecureStorage,
        private val operationsRepository: OperationsRepository? = null,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return ExpenseViewModel(financeRepository, salesRepository, secureStorage, operationsRepository) as T
        }
    }
}
