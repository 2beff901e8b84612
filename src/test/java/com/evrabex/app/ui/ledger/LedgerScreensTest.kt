/*
 * Tests the ledger statement and chart-of-accounts screens on top of AccountingTestBase, which
 * seeds manual journal entries and reads back accounts. The statement test covers the account
 * picker, the running balance, paging of lines and the date filter. The chart tests cover type
 * filters, creating, renaming and deactivating accounts, and the checks that refuse incomplete
 * forms or a system account. Lazy-list rows are scrolled into view before use, because rows below
 * the fold are not composed and so cannot be found.
 */
package com.evrabex.app.ui.ledger

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LedgerScreensTest : AccountingTestBase() {
    /**
     * Both ViewModels come from the viewModel helper, built from their Factories over the
     * operations repository.
     */
    private fun statementViewModel() = viewModel<LedgerStatementViewModel>(LedgerStatementViewModel.Factory(container.operationsRepository, container.secureStorage))

    private fun chartViewModel() = viewModel<ChartOfAccountsViewModel>(ChartOfAccountsViewModel.Factory(container.operationsRepository, container.secureStorage))

    /** Waits for the account in the list, then scrolls it to the top (clear of the add button). */
    private fun ChartOfAccountsViewModel.showRow(code: String) {
        until { uiState.value.visibleAccounts.any { it.code == code } }
        // The account's position in visibleAccounts is used as its index in the lazy list.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(uiState.value.visibleAccounts.indexOfFirst { it.code == code })
    }

    /** J41: the cash account is picked with its balance; 51 lines load 50 then the rest; dates filter (yyyy-mm-dd only). */
    @Test
    fun statementBalanceLoadMoreAndDateFilter() {
        val org = newOrg()
        // 51 entries each debiting cash 10 give a balance of 510, and only the first page of 50
        // lines is shown.
        repeat(51) { manualEntry(org, "Float $it", "10") }
        val vm = statementViewModel()
        rule.setContent { LedgerStatementScreen(viewModel = vm, onNavigateBack = {}) }
        waitText("1000  Cash")
        waitText("৳ 510.00")
        waitListText("লেনদেন: 50 / 51")
        snap("ledger-statement")

        // The load-more button sits at the list's end, so the list is scrolled to it first.
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("আরও দেখুন"))
        rule.onNodeWithText("আরও দেখুন").performClick()
        until { vm.uiState.value.lines.size == 51 }
        assertFalse(vm.uiState.value.hasMore)

        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("ফিল্টার করুন"))
        // A date not in yyyy-mm-dd form is refused, and the 51 loaded lines stay.
        rule.onNode(hasText("শুরু (yyyy-mm-dd)")).performTextInput("01/11/2026")
        rule.onNodeWithText("ফিল্টার করুন").performClick()
        waitText("তারিখ yyyy-mm-dd আকারে লিখুন, যেমন 2026-11-01")
        assertEquals(51, vm.uiState.value.lines.size)

        // The retry button clears the error and brings the form back, still holding the bad date,
        // which is then cleared.
        rule.onNodeWithText("আবার চেষ্টা করুন").performClick()
        waitListText("01/11/2026")
        rule.onNode(hasText("01/11/2026")).performTextClearance()
        // An end date of 2000-01-01 leaves no lines, and the empty-list text is shown.
        rule.onNode(hasText("শেষ (yyyy-mm-dd)")).performTextInput("2000-01-01")
        rule.onNodeWithText("ফিল্টার করুন").performClick()
        until { vm.uiState.value.totalLines == 0 && !vm.uiState.value.isLoadingStatement }
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("কোনো লেনদেন নেই"))
        assertEquals(0, vm.uiState.value.totalLines)

        scrollListTo("1000  Cash")
        // Opens the account picker and switches to 1010 Bank, which no entry touches, so its
        // balance is zero.
        rule.onNode(hasText("1000  Cash")).performClick()
        rule.onNodeWithText("1010  Bank").performClick()
        waitText("1010  Bank")
        until { vm.uiState.value.balance != null }
        assertEquals(0, vm.uiState.value.balance!!.balance.signum())
    }

    /** J42: list, type filter, create, rename, deactivate. */
    @Test
    fun chartListFilterCreateRenameDeactivate() {
        val org = newOrg()
        val vm = chartViewModel()
        rule.setContent { ChartOfAccountsScreen(viewModel = vm, onNavigateBack = {}) }
        waitText("1000  Cash")
        // The revenue filter shows 4000 and hides 1000; the all filter brings every type back.
        rule.onNodeWithText(AccountTypeOption.REVENUE.label).performScrollTo().performClick()
        waitText("4000  Sales Revenue")
        assertTrue(hasNoText("1000  Cash"))
        rule.onNodeWithText("সব").performClick()
        vm.showRow("1000")

        rule.onNodeWithContentDescription("নতুন হিসাব").performClick()
        rule.onNode(hasText("কোড * (যেমন 1020)") and inDialog).performTextInput("1050")
        rule.onNode(hasText("নাম *") and inDialog).performTextInput("Petty Cash")
        snap("chart-of-accounts-form")
        rule.onNode(hasText("সংরক্ষণ") and inDialog).performClick()
        // The form becomes null once the save has finished and the dialog has closed.
        until { vm.uiState.value.form == null }
        vm.showRow("1050")

        // Picks the edit button that shares a parent with the 1050 row's text.
        rule.onNode(hasText("এডিট") and hasAnySibling(hasText("1050  Petty Cash"))).performClick()
        rule.onNode(hasText("Petty Cash") and inDialog).performTextClearance()
        rule.onNode(hasText("নাম *") and inDialog).performTextInput("Cash Box")
        rule.onNode(hasText("সংরক্ষণ") and inDialog).performClick()
        until { vm.uiState.value.form == null }
        vm.showRow("1050")

        rule.onNode(isToggleable() and hasAnySibling(hasText("1050  Cash Box"))).performClick()
        // A lambda, so that each call reads the account afresh from the store.
        val stored = { server.db.orgs.getValue(org.id).accounts.single { it.code == "1050" } }
        until { !stored().isActive }
        assertEquals("Cash Box", stored().name)
        snap("chart-of-accounts")
    }

    /** Code and name are both needed to save a new account; a system account is never deactivated. */
    @Test
    fun codeAndNameRequiredSystemAccountsRefused() {
        val org = newOrg()
        val vm = chartViewModel()
        rule.setContent { ChartOfAccountsScreen(viewModel = vm, onNavigateBack = {}) }
        waitText("1000  Cash")

        rule.onNodeWithContentDescription("নতুন হিসাব").performClick()
        rule.onNode(hasText("নাম *") and inDialog).performTextInput("No Code")
        // With a name but no code, the save button is disabled, and with a code but no name it is
        // disabled as well.
        rule.onNode(hasText("সংরক্ষণ") and inDialog).assertIsNotEnabled()
        rule.onNode(hasText("No Code") and inDialog).performTextClearance()
        rule.onNode(hasText("কোড * (যেমন 1020)") and inDialog).performTextInput("1060")
        rule.onNode(hasText("সংরক্ষণ") and inDialog).assertIsNotEnabled()
        rule.onNodeWithText("বাতিল").performClick()
        vm.showRow("1000")

        // The system cash account's toggle is disabled on screen; calling toggleActive directly is
        // still refused with a message.
        rule.onNode(isToggleable() and hasAnySibling(hasText("1000  Cash"))).assertIsNotEnabled()
        vm.toggleActive(vm.uiState.value.accounts.single { it.code == "1000" })
        waitText("সিস্টেম হিসাব বন্ধ করা যায় না")
        assertTrue(server.db.orgs.getValue(org.id).accounts.single { it.code == "1000" }.isActive)
        // The cancelled form never created account 1060.
        assertTrue(server.db.orgs.getValue(org.id).accounts.none { it.code == "1060" })
    }
}
