package com.evrabex.app.ui.ledger

import com.evrabex.app.domain.model.AccountItem
import com.evrabex.app.domain.model.JournalLineInput
import com.evrabex.app.domain.model.Organization
import com.evrabex.app.ui.StockScreensTestBase
import java.math.BigDecimal
import java.util.UUID
import kotlinx.coroutines.runBlocking

/** Base of the journal, ledger and trial balance screen tests: accounts by code, manual entries. */
abstract class AccountingTestBase : StockScreensTestBase() {
    /** Waits for a ViewModel state, letting the main looper run the coroutines' continuations. */
    fun until(condition: () -> Boolean) = rule.waitUntil(10_000) { rule.waitForIdle(); condition() }

    /** Waits for a row of the screen's lazy list, scrolled into view (rows below the fold are not composed). */
    fun waitListText(text: String) {
        runCatching { scrollListTo(text) }
        waitText(text)
    }

    fun account(org: Organization, code: String): AccountItem =
        runBlocking { container.operationsRepository.listAccounts(org.id).getOrThrow().single { it.code == code } }

    /** Posts "debit [debitCode] / credit [creditCode]" for amount through the app's repository; returns the entry's id. */
    fun manualEntry(
        org: Organization, description: String, amount: String,
        debitCode: String = "1000", creditCode: String = "3000", branchId: String? = null,
    ): String = runBlocking {
        val lines = listOf(
            JournalLineInput(account(org, debitCode).id, BigDecimal(amount), BigDecimal.ZERO, null),
            JournalLineInput(account(org, creditCode).id, BigDecimal.ZERO, BigDecimal(amount), null),
        )
        val number = container.operationsRepository.postJournalEntry(org.id, branchId, description, lines, UUID.randomUUID().toString()).getOrThrow()
        server.db.orgs.getValue(org.id).journal.single { it.entryNumber == number }.id
    }
}
