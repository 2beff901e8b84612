/*
 * Holds chart-of-accounts screen state: loaded accounts, an optional type filter, flags, messages
 * and an open form.
 */
package com.evrabex.app.ui.ledger

import com.evrabex.app.domain.model.AccountItem

data class ChartOfAccountsUiState(
    val isLoading: Boolean = false,
    /** Full (unfiltered) list. */
    val accounts: List<AccountItem> = emptyList(),
    val typeFilter: AccountTypeOption? = null,
    val errorMessage: String? = null,
    val message: String? = null,
    val form: AccountForm? = null,
    val isSaving: Boolean = false,
) {
    /**
     * Null filter shows all; otherwise keeps accounts whose type equals the filter's apiValue,
     * ignoring case.
     */
    val visibleAccounts: List<AccountItem>
        get() = typeFilter?.let { f ->
            accounts.filter { it.type.equals(f.apiValue, ignoreCase = true) }
        } ?: accounts
}
