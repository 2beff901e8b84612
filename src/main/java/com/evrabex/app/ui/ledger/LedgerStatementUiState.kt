/*
 * Holds ledger statement screen state: account choices, selection, balance, loaded lines with
 * their total and page, date range and load flags.
 */
package com.evrabex.app.ui.ledger

import com.evrabex.app.domain.model.AccountBalance
import com.evrabex.app.domain.model.AccountItem
import com.evrabex.app.domain.model.AccountStatementLine

data class LedgerStatementUiState(
    val accounts: List<AccountItem> = emptyList(),
    val selectedAccountId: String? = null,
    val balance: AccountBalance? = null,
    val lines: List<AccountStatementLine> = emptyList(),
    val totalLines: Int = 0,
    val page: Int = 1,
    val dateFrom: String = "",
    val dateTo: String = "",
    val isLoadingAccounts: Boolean = false,
    val isLoadingStatement: Boolean = false,
    val errorMessage: String? = null,
) {
    /**
     * Null when nothing is selected or the id is absent from accounts.
     */
    val selectedAccount: AccountItem?
        get() = accounts.firstOrNull { it.id == selectedAccountId }

    /**
     * E.g. 20 lines loaded of 45 gives true.
     */
    val hasMore: Boolean
        get() = lines.size < totalLines
}
