/*
 * A single read-only snapshot of the expense screen, holding the loaded lists, the create-expense
 * form's raw text and selected IDs, the dialog and progress flags, the messages, and any record
 * pending cancellation.
 */
package com.evrabex.app.ui.expense

import com.evrabex.app.domain.model.AppPaymentMethod
import com.evrabex.app.domain.model.Branch
import com.evrabex.app.domain.model.ExpenseCategory
import com.evrabex.app.domain.model.ExpenseRecord
import com.evrabex.app.domain.model.LedgerAccount
import java.util.UUID

/**
 * Each construction that omits activeIdempotencyKey gets a fresh random UUID. A copy() keeps the
 * current key unless a new one is passed. The amount stays unparsed text.
 */
data class ExpenseUiState(
    val isLoading: Boolean = false,
    val expenses: List<ExpenseRecord> = emptyList(),
    val categories: List<ExpenseCategory> = emptyList(),
    val paymentAccounts: List<LedgerAccount> = emptyList(),
    val branches: List<Branch> = emptyList(),
    val errorMessage: String? = null,
    val isCreateExpenseDialogVisible: Boolean = false,
    val isSubmittingExpense: Boolean = false,
    val expenseSuccessMessage: String? = null,
    val selectedBranchId: String? = null,
    val selectedCategoryId: String? = null,
    val selectedPaymentAccountId: String? = null,
    val selectedPaymentMethod: AppPaymentMethod = AppPaymentMethod.CASH,
    val expenseAmount: String = "",
    val expenseReference: String = "",
    val expenseNote: String = "",
    val activeIdempotencyKey: String = UUID.randomUUID().toString(),
    val cancelTarget: ExpenseRecord? = null,
    val isCancelling: Boolean = false
)
