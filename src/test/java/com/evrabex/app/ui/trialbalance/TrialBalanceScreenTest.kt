/*
 * Posts two manual entries on different branches, then checks the trial balance screen, first over
 * all branches as of today and then for one branch.
 */
package com.evrabex.app.ui.trialbalance

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.evrabex.app.ui.ledger.AccountingTestBase
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class TrialBalanceScreenTest : AccountingTestBase() {
    /** J43: the report as of today over all branches, then for one branch; debits and credits balance. */
    @Test
    fun reportAsOfTodayWithBranchFilter() {
        val org = newOrg()
        val uttara = runBlocking { container.salesRepository.createBranch(org.id, "Uttara", "UTT").getOrThrow() }
        manualEntry(org, "Main float", "800", branchId = defaultBranchId(org))
        // 800 on the default branch plus 300 on Uttara make the 1,100 total shown while no branch
        // is chosen.
        manualEntry(org, "Uttara float", "300", branchId = uttara.id)
        val vm = viewModel<TrialBalanceViewModel>(TrialBalanceViewModel.Factory(container.financeRepository, container.salesRepository, container.secureStorage))
        rule.setContent { TrialBalanceScreen(viewModel = vm, onNavigateBack = {}) }
        waitText("Balanced")
        waitText("৳ 1,100.00")
        // The default as-of date is today's date in UTC.
        waitText(LocalDate.now(ZoneOffset.UTC).toString())
        waitListText("Owner's Capital")
        snap("trial-balance")

        rule.onNode(hasText("All Branches")).performClick()
        rule.onNodeWithText("Uttara").performClick()
        waitText("৳ 300.00")
        assertEquals(uttara.id, vm.uiState.value.report?.branchId)
        // With Uttara chosen only its 300 remains, and the report still balances.
        assertEquals(true, hasNoText("৳ 1,100.00"))
        waitText("Balanced")
    }
}
