package com.evrabex.app.ui.capital

import com.evrabex.app.domain.model.AccountItem
import com.evrabex.app.domain.model.JournalEntry

/**
 * Capital Introduction double-entry helpers (pure functions — unit-testable).
 *
 *   Dr  Cash / Bank   (+)   Cr  Owner's Equity (or Liability for a Loan) (+)
 */
object CapitalAccounts {

    /** The asset account to debit, based on where the money went in. */
    fun debitAccount(accounts: List<AccountItem>, method: FundMethod): AccountItem? {
        // Each lookup matches by code or category, and the first match in list order wins when
        // several accounts qualify.
        val cash = accounts.firstOrNull { it.code == "1000" || it.category.equals("CASH", true) }
        val bank = accounts.firstOrNull { it.code == "1010" || it.category.equals("BANK", true) }
        return when (method) {
            // Falls back to the other asset account, so the result is null only when neither
            // exists.
            FundMethod.BANK -> bank ?: cash
            FundMethod.CASH -> cash ?: bank
        }
    }

    /** The credit side: Owner's Equity normally, a Liability for a Loan. */
    fun creditAccount(accounts: List<AccountItem>, source: FundSource): AccountItem? {
        // Prefers code 3000 or the OWNER_EQUITY category, then any account of EQUITY type.
        val equity = accounts.firstOrNull { it.code == "3000" || it.category.equals("OWNER_EQUITY", true) }
            ?: accounts.firstOrNull { it.type.equals("EQUITY", true) }
        val liability = accounts.firstOrNull { it.type.equals("LIABILITY", true) }
        return when (source) {
            // A loan with no liability account is credited to equity instead.
            FundSource.LOAN -> liability ?: equity
            else -> equity
        }
    }

    fun description(source: FundSource, note: String): String {
        val trimmedNote = note.trim()
        return when (source) {
            // For a loan the note replaces the label, while the other sources append the note in
            // parentheses.
            FundSource.LOAN ->
                "${source.descriptionPrefix} — ${trimmedNote.ifBlank { source.label }}"
            else ->
                "${source.descriptionPrefix} — ${source.label}" +
                    (if (trimmedNote.isNotBlank()) " ($trimmedNote)" else "")
        }
    }

    /** True if an entry is a Capital Introduction entry. */
    fun isCapitalEntry(entry: JournalEntry): Boolean {
        val entryDescription = entry.description ?: return false
        // Matching is by prefix only. OWNER and PARTNER share a prefix, so the description cannot
        // tell them apart.
        return FundSource.entries.any { entryDescription.startsWith(it.descriptionPrefix) }
    }
}
