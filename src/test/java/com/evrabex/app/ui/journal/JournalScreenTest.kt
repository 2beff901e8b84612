/*
 * Exercises the journal screen and its ViewModel: listing entries with their lines, reversing a
 * POSTED manual entry with a reason, and the rules on which entries can be reversed. Entries are
 * seeded through AccountingTestBase.manualEntry and the sale helpers. Results are then read back
 * from the organisation's journal in server.db. The ViewModel is shared between the screen and
 * direct calls, so state read through uiState reflects both.
 */
package com.evrabex.app.ui.journal

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.evrabex.app.ui.ledger.AccountingTestBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class JournalScreenTest : AccountingTestBase() {
    /**
     * The ViewModel is created with Factory.create directly, so the test can also call its methods
     * outside the UI.
     */
    private fun newViewModel() = JournalViewModel.Factory(
        container.financeRepository, container.secureStorage, container.operationsRepository,
    ).create(JournalViewModel::class.java)

    /** J40: entries listed with their lines; a POSTED manual entry is reversed with a reason. */
    @Test
    fun listAndReverseWithReason() {
        val org = newOrg()
        // manualEntry debits account 1000 and credits 3000 for 500, which produces the "1000
        // Cash" line and the 500.00 credit waited for below.
        val entryId = manualEntry(org, "Owner investment", "500")
        val vm = newViewModel()
        rule.setContent { JournalScreen(viewModel = vm, onBack = {}) }
        waitText("Owner investment")
        waitText("1000  Cash")
        waitText("ক্রেডিট ৳ 500.00")
        snap("journal")

        // The first reverse button belongs to the only entry on the list.
        rule.onAllNodesWithText("রিভার্স")[0].performClick()
        rule.onNode(hasText("কারণ") and inDialog).performTextInput("wrong amount")
        rule.onNode(hasText("রিভার্স") and inDialog).performClick()
        waitText("রিভার্স হয়েছে", substring = true)
        waitText("REVERSED")
        waitText(": wrong amount", substring = true)

        val store = server.db.orgs.getValue(org.id)
        assertEquals("REVERSED", store.journal.single { it.id == entryId }.status)
        // The reversing entry points back through reversalOfId, and its description ends with the
        // typed reason.
        assertTrue(store.journal.single { it.reversalOfId == entryId }.description!!.endsWith(": wrong amount"))
    }

    /** Only a POSTED entry can be chosen; a sale's entry is POSTED but the backend's refusal is shown. */
    @Test
    fun reverseOnlyPostedAndBackendRefusalShown() {
        val org = newOrg()
        val entryId = manualEntry(org, "Opening cash", "100")
        val rice = product(org, "Rice", price = 80.0, stock = 5.0)
        dueSale(org, customer(org, "Karim"), rice, 1)
        // A due sale posts exactly one journal entry with reference type SALE; single fails
        // otherwise.
        val saleEntryId = server.db.orgs.getValue(org.id).journal.single { it.referenceType == "SALE" }.id
        val vm = newViewModel()
        rule.setContent { JournalScreen(viewModel = vm, onBack = {}) }
        until { vm.uiState.value.entries.any { it.id == saleEntryId } }

        val manual = vm.uiState.value.entries.single { it.id == entryId }
        // A copy marked REVERSED is not accepted as a target, so reverseTarget stays null; a DRAFT
        // copy is likewise not reversible.
        vm.requestReverse(manual.copy(status = "REVERSED"))
        assertNull(vm.uiState.value.reverseTarget)
        assertFalse(vm.isReversible(manual.copy(status = "DRAFT")))

        val sale = vm.uiState.value.entries.single { it.id == saleEntryId }
        // The sale entry is POSTED, so it passes the ViewModel's check; the backend then refuses
        // it.
        vm.requestReverse(sale)
        vm.confirmReverse("mistake")
        until { vm.uiState.value.message != null }
        assertTrue(vm.uiState.value.message!!, vm.uiState.value.message!!.contains("cancel that instead"))
        assertNull(vm.uiState.value.reverseTarget)
        // After the refusal the sale's entry is still POSTED in the store.
        assertEquals("POSTED", server.db.orgs.getValue(org.id).journal.single { it.id == sale.id }.status)
    }
}
