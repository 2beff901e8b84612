/*
 * Runs a ledger statement screen. It loads the active organization's accounts, picks one
 * automatically, then fetches statement pages and the balance through the operations repository
 * into one state flow. Choosing an account or applying the date filter restarts at page 1 and
 * fetches the balance alongside; loadMore appends the next page. A request counter drops responses
 * from loads that a newer one has replaced. Nothing loads while no active organization id is
 * stored.
 */
package com.evrabex.app.ui.ledger

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.evrabex.app.data.local.SecureStorage
import com.evrabex.app.domain.repository.OperationsRepository
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LedgerStatementViewModel(
    private val operationsRepository: OperationsRepository,
    private val secureStorage: SecureStorage,
) : ViewModel() {
    private val _uiState = MutableStateFlow(LedgerStatementUiState())
    val uiState: StateFlow<LedgerStatementUiState> = _uiState.asStateFlow()
    /**
     * Each statement load increments this and captures the new value, and a response is applied
     * only while the captured value still matches.
     */
    private var statementRequest = 0

    init {
        loadAccounts()
    }

    fun loadAccounts() {
        val organizationId = secureStorage.getActiveOrganizationId() ?: return
        _uiState.update { it.copy(isLoadingAccounts = true, errorMessage = null) }
        viewModelScope.launch {
            operationsRepository.listAccounts(organizationId)
                .onSuccess { accounts ->
                    _uiState.update { it.copy(isLoadingAccounts = false, accounts = accounts) }
                    // Prefers the first account whose category is CASH, ignoring case, and falls
                    // back to the first account; an empty list selects nothing.
                    val first = accounts.firstOrNull { it.category.equals("CASH", ignoreCase = true) }
                        ?: accounts.firstOrNull()
                    // Selects automatically only when nothing is selected yet, so reloading
                    // accounts keeps the current choice.
                    if (_uiState.value.selectedAccountId == null && first != null) selectAccount(first.id)
                }
                .onFailure { error -> _uiState.update { it.copy(isLoadingAccounts = false, errorMessage = error.message) } }
        }
    }

    fun selectAccount(accountId: String) {
        // Clears the previous account's balance and lines before the reset load, so they are not
        // shown under the new account.
        _uiState.update { it.copy(selectedAccountId = accountId, balance = null, lines = emptyList(), page = 1) }
        loadStatement(reset = true)
    }

    fun onDateFromChange(value: String) = _uiState.update { it.copy(dateFrom = value) }

    fun onDateToChange(value: String) = _uiState.update { it.copy(dateTo = value) }

    fun applyDateFilter() {
        val state = _uiState.value
        // Each field must be blank or match the date pattern; on failure the current lines stay
        // and only the error is set.
        if (isValidDate(state.dateFrom) && isValidDate(state.dateTo)) loadStatement(reset = true)
        else _uiState.update { it.copy(errorMessage = "তারিখ yyyy-mm-dd আকারে লিখুন, যেমন 2026-11-01") }
    }

    fun loadMore() {
        if (_uiState.value.hasMore && !_uiState.value.isLoadingStatement) loadStatement(reset = false)
    }

    private fun loadStatement(reset: Boolean) {
        val organizationId = secureStorage.getActiveOrganizationId() ?: return
        val state = _uiState.value
        val accountId = state.selectedAccountId ?: return
        // If page 3 is showing, loadMore requests page 4; page is stored only on success, so a
        // failed load retries the same page.
        val page = if (reset) 1 else state.page + 1
        val request = ++statementRequest
        _uiState.update { it.copy(isLoadingStatement = true, errorMessage = null) }
        viewModelScope.launch {
            // The balance is fetched only on reset, in parallel with the statement; a failed
            // balance becomes null and keeps the earlier value.
            val balanceDeferred = if (reset) async { operationsRepository.getAccountBalance(organizationId, accountId) } else null
            operationsRepository.getAccountStatement(
                organizationId,
                accountId,
                dateFrom = state.dateFrom.takeIf { it.isNotBlank() },
                dateTo = state.dateTo.takeIf { it.isNotBlank() },
                page = page,
            ).onSuccess { statement ->
                if (request != statementRequest) return@onSuccess
                val balance = balanceDeferred?.await()?.getOrNull()
                // Checked again because awaiting the balance suspends, and a newer load may start
                // in that time.
                if (request != statementRequest) return@onSuccess
                _uiState.update {
                    it.copy(
                        isLoadingStatement = false,
                        balance = balance ?: it.balance,
                        lines = if (reset) statement.lines else it.lines + statement.lines,
                        page = page,
                        totalLines = statement.total,
                    )
                }
            }.onFailure { error ->
                if (request == statementRequest) _uiState.update { it.copy(isLoadingStatement = false, errorMessage = error.message) }
            }
        }
    }

    /** A blank value or a yyyy-mm-dd date is accepted. */
    internal fun isValidDate(value: String): Boolean =
        value.isBlank() || Regex("""\d{4}-\d{2}-\d{2}""").matches(value)

    /**
     * Ignores modelClass and builds a LedgerStatementViewModel from the two dependencies.
     */
    class Factory(
        private val operationsRepository: OperationsRepository,
        private val secureStorage: SecureStorage,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            LedgerStatementViewModel(operationsRepository, secureStorage) as T
    }
}
