/*
 * Screen state for expense categories: the lists of categories and expense accounts, loading and
 * saving flags, optional error and info messages, and an optional edit form.
 */
package com.evrabex.app.ui.expense

import com.evrabex.app.domain.model.AccountItem
import com.evrabex.app.domain.model.ExpenseCategoryItem

data class ExpenseCategoryUiState(
    val isLoading: Boolean = false,
    val categories: List<ExpenseCategoryItem> = emptyList(),
    val expenseAccounts: List<AccountItem> = emptyList(),
    val errorMessage: String? = null,
    val message: String? = null,
    val form: ExpenseCategoryForm? = null,
    val isSaving: Boolean = false
)
