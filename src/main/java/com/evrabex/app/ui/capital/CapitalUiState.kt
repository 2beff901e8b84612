/*
 * Immutable snapshot of the capital screen: computed balances, the accounts and capital journal
 * entries behind them, status messages, and the Add Fund dialog inputs, where fundAmount stays the
 * raw typed text.
 */
package com.evrabex.app.ui.capital

import com.evrabex.app.domain.model.AccountItem
import com.evrabex.app.domain.model.JournalEntry
import java.math.BigDecimal

/** Owner's Capital & Investment state. */
data class CapitalUiState(
    val isLoading: Boolean = false,

    // Derived balances
    val cashAndBank: BigDecimal = BigDecimal.ZERO,
    val inventoryValue: BigDecimal = BigDecimal.ZERO,
    val customerDue: BigDecimal = BigDecimal.ZERO,
    val supplierDue: BigDecimal = BigDecimal.ZERO,
    val netProfit: BigDecimal = BigDecimal.ZERO,

    // Raw data for derivation + ledger
    val accounts: List<AccountItem> = emptyList(),
    val capitalEntries: List<JournalEntry> = emptyList(),

    val errorMessage: String? = null,
    val message: String? = null,

    // ── Add Fund dialog ───────────────────────────────────────────────────
    val isFundDialogVisible: Boolean = false,
    val fundAmount: String = "",
    val fundMethod: FundMethod = FundMethod.CASH,
    val fundSource: FundSource = FundSource.OWNER,
    val fundNote: String = "",
    val fundError: String? = null,
    val isSaving: Boolean = false,
) {
    /**
     * Recomputed on every read, since it has no backing field; it adds only cash/bank, inventory
     * and customer dues, leaving out supplierDue and netProfit, so 100 + 50 + 25 gives 175.
     */
    val totalAssets: BigDecimal
        get() = cashAndBank.add(inventoryValue).add(customerDue)
}
