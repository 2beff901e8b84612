/*
 * Checks the capital screen's fund entry. A valid amount posts one journal entry that appears in
 * the history and the totals, while blank, zero, negative or non-numeric amounts post nothing. The
 * journal and the account list are read back through the container's repositories to see which
 * accounts the entry hit.
 */
package com.evrabex.app.ui.capital

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.evrabex.app.ui.StockScreensTestBase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CapitalScreenTest : StockScreensTestBase() {

    private fun capitalVm() = CapitalViewModel.Factory(container.operationsRepository, container.financeRepository, container.secureStorage)
        .create(CapitalViewModel::class.java)

    /** J39: an owner's fund entry is posted to the journal, then counted in cash and listed in the history. */
    @Test
    fun addFundEntry() {
        val org = newOrg()
        val vm = capitalVm()
        rule.setContent { CapitalScreen(viewModel = vm, onNavigateBack = {}) }
        waitText("এখনো কোনো তহবিল জমা নেই")
        waitText("মোট সম্পদ")

        // runOnIdle calls the view model on the main thread once composition is idle, opening the
        // dialog without the screen's button.
        rule.runOnIdle { vm.showFundDialog() }
        rule.onNode(hasText("টাকার পরিমাণ *") and inDialog).performTextInput("5000")
        // Choosing the bank option is what the later check ties to the debit landing on account
        // code 1010.
        rule.onNode(hasText("ব্যাংক") and inDialog).performClick()
        rule.onNode(hasText("নোট (ঐচ্ছিক)") and inDialog).performTextInput("opening")
        snap("capital-dialog")
        rule.onNode(hasText("জমা দিন") and inDialog).performClick()
        waitText("মূলধন / ফান্ড জমা — মালিকের নিজস্ব টাকা (opening)")
        waitText("৳ 5,000.00")
        snap("capital")

        val entry = runBlocking { container.financeRepository.getJournalEntries(org.id).getOrThrow() }
            .single { CapitalAccounts.isCapitalEntry(it) }
        val accounts = runBlocking { container.operationsRepository.listAccounts(org.id).getOrThrow() }.associateBy { it.id }
        // signum() > 0 picks the debit side and the credit side, and single() also fails if either
        // side is split over several lines.
        assertEquals("1010", accounts.getValue(entry.lines.single { it.debit.signum() > 0 }.accountId).code)
        assertEquals("3000", accounts.getValue(entry.lines.single { it.credit.signum() > 0 }.accountId).code)
    }

    /** A fund entry needs an amount above zero; nothing is posted otherwise. */
    @Test
    fun fundAmountMustBePositive() {
        val org = newOrg()
        val vm = capitalVm()
        rule.setContent { CapitalScreen(viewModel = vm, onNavigateBack = {}) }
        waitText("এখনো কোনো তহবিল জমা নেই")
        // Waiting for the loading text to go ensures the first load is done before the dialog
        // opens.
        rule.waitUntil(10_000) { hasNoText("লোড হচ্ছে...") }
        for (bad in listOf("", "0", "-10", "abc")) {
            rule.runOnIdle { vm.showFundDialog() }
            // The error must be absent right after reopening, so the wait below can only pass
            // because of this round's click.
            assertTrue(hasNoText("সঠিক টাকার পরিমাণ লিখুন"))
            if (bad.isNotEmpty()) rule.onNode(hasText("টাকার পরিমাণ *") and inDialog).performTextInput(bad)
            rule.onNode(hasText("জমা দিন") and inDialog).performClick()
            waitText("সঠিক টাকার পরিমাণ লিখুন")
        }
        assertTrue(runBlocking { container.financeRepository.getJournalEntries(org.id).getOrThrow() }.none { CapitalAccounts.isCapitalEntry(it) })
    }
}
