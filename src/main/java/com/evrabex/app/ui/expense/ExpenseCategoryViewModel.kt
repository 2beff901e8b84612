/*
 * Loads the active organization's expense categories and its active expense accounts into one
 * observable UI state, and drives a create form, saving and active toggling. Every action first
 * reads the active organization ID from SecureStorage and does nothing when it is missing.
 * Repository calls run in viewModelScope, and their success or failure is folded back into the
 * state. A one-shot message is set for feedback and stays until consumeMessage clears it.
 */
package com.evrabex.app.ui.expense

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.evrabex.app.data.local.SecureStorage
import com.evrabex.app.domain.model.ExpenseCategoryItem
import com.evrabex.app.domain.repository.OperationsRepository
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * খরচের ক্যাটাগরি তৈরি ও চালু/বন্ধ করা।
 * প্রতিটি ক্যাটাগরি একটি expense অ্যাকাউন্টে ম্যাপ থাকে।
 */
class ExpenseCategoryViewModel(
    private val operationsRepository: OperationsRepository,
    private val secureStorage: SecureStorage
) : ViewModel() {

    private val _uiState = MutableStateFlow(ExpenseCategoryUiState())
    val uiState: StateFlow<ExpenseCategoryUiState> = _uiState.asStateFlow()

    /**
     * Data is loaded as soon as the ViewModel is built, so the first collected state may already
     * show isLoading.
     */
    init {
        load()
    }

    fun load() {
        val orgId = secureStorage.getActiveOrganizationId() ?: return
        _uiState.update { it.copy(isLoading = true, errorMessage = null) }
        viewModelScope.launch {
            // ক্যাটাগরি ও অ্যাকাউন্ট একসাথে আনি
            val accountsDeferred = async { operationsRepository.listAccounts(orgId) }
            // The accounts request starts first and runs alongside this call. If fetching the
            // accounts fails, an empty list is used. Only accounts whose type is "EXPENSE" in any
            // letter case and that are active are kept for the picker.
            operationsRepository.getExpenseCategories(orgId)
                .onSuccess { categories ->
                    val accounts = accountsDeferred.await().getOrElse { emptyList() }
                        .filter { it.type.equals("EXPENSE", ignoreCase = true) && it.isActive }
                    _uiState.update {
                        it.copy(isLoading = false, categories = categories, expenseAccounts = accounts)
                    }
                }
                .onFailure { e -> _uiState.update { it.copy(isLoading = false, errorMessage = e.message) } }
        }
    }

    /** ক্যাটাগরির নাম থেকে একটি ছোট code (best-effort)। */
    internal fun suggestCode(name: String, existing: Int): String {
        // Only the Latin letters A to Z survive the filter. "Groceries" gives "GROCERIES" and then
        // "GROC". A name with fewer than three such letters, such as "ab" or a name written in
        // Bengali, falls back to a numbered code: with 5 categories it gives "EXP-6".
        val base = name.uppercase().filter { it in 'A'..'Z' }
        return if (base.length >= 3) base.take(4) else "EXP-${existing + 1}"
    }

    fun showCreateForm() {
        // The first expense account is preselected. With no accounts it is null, and saveCategory
        // then asks the user to pick one.
        _uiState.update { s ->
            s.copy(form = ExpenseCategoryForm(expenseAccountId = s.expenseAccounts.firstOrNull()?.id))
        }
    }

    fun onFormChange(form: ExpenseCategoryForm) {
        _uiState.update { s ->
            val previous = s.form
            // ব্যবহারকারী নিজে কোড না বদলালে নামের সাথে কোডও আপডেট করি
            val autoCode = previous == null || previous.code.isBlank() ||
                previous.code == suggestCode(previous.name, s.categories.size)
            val finalForm = if (autoCode && form.name != previous?.name)
                form.copy(code = suggestCode(form.name, s.categories.size)) else form
            s.copy(form = finalForm)
        }
    }

    fun dismissForm() {
        _uiState.update { it.copy(form = null) }
    }

    fun saveCategory() {
        val orgId = secureStorage.getActiveOrganizationId() ?: return
        val form = _uiState.value.form ?: return
        // The form is read once, before launching the coroutine. Edits made while the save runs
        // are not sent.
        val accountId = form.expenseAccountId
        if (accountId == null) {
            _uiState.update { it.copy(message = "খরচের হিসাব (Expense account) বেছে নিন") }
            return
        }
        _uiState.update { it.copy(isSaving = true) }
        viewModelScope.launch {
            operationsRepository.createExpenseCategory(
                organizationId = orgId,
                name = form.name,
                code = form.code,
                description = form.description,
                expenseAccountId = accountId
            ).onSuccess { created ->
                _uiState.update { s ->
                    s.copy(
                        isSaving = false, categories = s.categories + created,
                        form = null, message = "ক্যাটাগরি তৈরি হয়েছে"
                    )
                }
            }.onFailure { e -> _uiState.update { it.copy(isSaving = false, message = e.message) } }
        }
    }

    fun toggleActive(category: ExpenseCategoryItem) {
        val orgId = secureStorage.getActiveOrganizationId() ?: return
        viewModelScope.launch {
            operationsRepository.setExpenseCategoryActive(orgId, category.id, !category.isActive)
                .onSuccess {
                    // Only the matching ID is flipped, to the opposite of the value the caller
                    // passed in, and only after the server accepts the change.
                    _uiState.update { s ->
                        s.copy(categories = s.categories.map { c ->
                            if (c.id == category.id) c.copy(isActive = !category.isActive) else c
                        })
                    }
                }
                .onFailure { e -> _uiState.update { it.copy(message = e.message) } }
        }
    }

    /**
     * Called by the UI after it shows a message, so the message is not shown again.
     */
    fun consumeMessage() {
        _uiState.update { it.copy(message = null) }
    }

    class Factory(
        private val operationsRepository: OperationsRepository,
        private val secureStorage: SecureStorage
    ) : ViewModelProvider.Factory {
        /**
         * The requested modelClass is ignored. This factory always builds an
         * ExpenseCategoryViewModel.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            ExpenseCategoryViewModel(operationsRepository, secureStorage) as T
    }
}
