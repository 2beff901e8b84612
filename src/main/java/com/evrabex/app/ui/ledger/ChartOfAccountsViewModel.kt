/*
 * Holds the chart-of-accounts screen state in a single StateFlow that every action changes through
 * copy updates. Loading, saving and toggling first read the active organization id from secure
 * storage and quietly do nothing when it is absent. Otherwise they call the repository in
 * viewModelScope and either merge the returned account into the list or record an error. Forms
 * open through showCreateForm or showEditForm, are edited with onFormChange and are written by
 * saveForm. A set message stays until consumeMessage clears it.
 */
package com.evrabex.app.ui.ledger

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.evrabex.app.data.local.SecureStorage
import com.evrabex.app.domain.model.AccountItem
import com.evrabex.app.domain.repository.OperationsRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ChartOfAccountsViewModel(
    private val operationsRepository: OperationsRepository,
    private val secureStorage: SecureStorage
) : ViewModel() {
    private val _uiState = MutableStateFlow(ChartOfAccountsUiState())
    val uiState: StateFlow<ChartOfAccountsUiState> = _uiState.asStateFlow()

    init {
        load()
    }

    fun load() {
        // Without an active organization this returns before isLoading is set, so the state stays
        // unchanged.
        val organizationId = secureStorage.getActiveOrganizationId() ?: return
        _uiState.update { it.copy(isLoading = true, errorMessage = null) }
        viewModelScope.launch {
            operationsRepository.listAccounts(organizationId)
                .onSuccess { result -> _uiState.update { it.copy(isLoading = false, accounts = result) } }
                .onFailure { error -> _uiState.update { it.copy(isLoading = false, errorMessage = error.message) } }
        }
    }

    fun setTypeFilter(type: AccountTypeOption?) { _uiState.update { it.copy(typeFilter = type) } }
    fun showCreateForm() { _uiState.update { it.copy(form = AccountForm()) } }
    fun showEditForm(account: AccountItem) {
        // Matches the stored type string against apiValue ignoring case. An unknown type string
        // opens the form as ASSET.
        val type = AccountTypeOption.entries.firstOrNull { it.apiValue.equals(account.type, ignoreCase = true) } ?: AccountTypeOption.ASSET
        _uiState.update { it.copy(form = AccountForm(account.id, account.code, account.name, type, account.category)) }
    }
    fun onFormChange(form: AccountForm) {
        // When a type change leaves the current category outside the new type's list, the category
        // is reset to that list's first entry.
        val safe = if (form.category in form.type.categories) form else form.copy(category = form.type.categories.first())
        _uiState.update { it.copy(form = safe) }
    }
    fun dismissForm() { _uiState.update { it.copy(form = null) } }

    fun saveForm() {
        val organizationId = secureStorage.getActiveOrganizationId() ?: return
        // The form is captured before launching, so dismissing it during the call does not change
        // what gets saved.
        val form = _uiState.value.form ?: return
        _uiState.update { it.copy(isSaving = true) }
        viewModelScope.launch {
            // Creating sends code, name, type and category. Updating sends only the name and null
            // for the active flag.
            val result = if (form.editingId == null) operationsRepository.createAccount(organizationId, form.code, form.name, form.type.apiValue, form.category) else operationsRepository.updateAccount(organizationId, form.editingId, form.name, null)
            result.onSuccess { account ->
                _uiState.update { state -> state.copy(
                    accounts = (if (form.editingId == null) state.accounts + account else state.accounts.map { if (it.id == account.id) account else it }).sortedBy { it.code },
                    form = null, isSaving = false, message = "হিসাব সংরক্ষণ হয়েছে"
                ) }
            }.onFailure { error -> _uiState.update { it.copy(isSaving = false, message = error.message) } }
        }
    }

    fun toggleActive(account: AccountItem) {
        // System accounts never reach the repository; only a fixed message is shown.
        if (account.isSystem) { _uiState.update { it.copy(message = "সিস্টেম হিসাব বন্ধ করা যায় না") }; return }
        val organizationId = secureStorage.getActiveOrganizationId() ?: return
        viewModelScope.launch {
            // The list changes only after the repository returns the updated account, and that
            // account replaces the entry with the same id.
            operationsRepository.updateAccount(organizationId, account.id, null, !account.isActive)
                .onSuccess { updated -> _uiState.update { state -> state.copy(accounts = state.accounts.map { if (it.id == updated.id) updated else it }) } }
                .onFailure { error -> _uiState.update { it.copy(message = error.message) } }
        }
    }

    fun consumeMessage() = _uiState.update { it.copy(message = null) }

    class Factory(
        private val operationsRepository: OperationsRepository,
        private val secureStorage: SecureStorage
    ) : ViewModelProvider.Factory {
        /**
         * Ignores modelClass and always builds this view model, so the cast is unchecked.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return ChartOfAccountsViewModel(operationsRepository, secureStorage) as T
        }
    }
}
