/*
 * Covers the customer khata and the hisaber khata screens: showing the ledger and amount owed,
 * collecting payments against unpaid sales, and posting due and cash entries that reach the
 * journal. Each test seeds an organisation, customers and sales through the base-class helpers. It
 * drives the dialogs by their field labels and then reads customers, sales and journal entries
 * back from server.db. The customer khata ViewModel is built from a customer id and name; the
 * hisaber screen is instead given API services and the repository directly.
 */
package com.evrabex.app.ui.khata

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import backend.Acc
import com.evrabex.app.ui.StockScreensTestBase
import org.junit.Assert.assertEquals
import org.junit.Test

class KhataScreensTest : StockScreensTestBase() {

    /**
     * Builds a KhataViewModel bound to one customer, since its Factory takes the customer id and
     * name.
     */
    private fun khataViewModel(customerId: String, name: String) = viewModel<KhataViewModel>(KhataViewModel.Factory(
        customerId, name, container.financeRepository, container.salesRepository, container.secureStorage,
    ))

    /** J28: ledger and outstanding; more than the outstanding is refused; a payment is allocated over the unpaid sale, even typed with a stray space. */
    @Test
    fun ledgerAndCollectPayment() {
        val org = newOrg()
        val karim = customer(org, "Karim")
        // Two units at 60 make a due sale of 120, the outstanding amount shown below.
        dueSale(org, karim, product(org, "Flour", price = 60.0, stock = 10.0), 2)
        val vm = khataViewModel(karim.id, karim.name)
        rule.setContent { CustomerKhataScreen(vm, onBack = {}, onDetail = {}) }
        waitText("৳ 120.00")
        snap("customer-khata")

        rule.onNodeWithText("টাকা জমা নিন").performClick()
        // The amount field is cleared before typing, because it may already hold a value.
        rule.onNode(hasText("পরিমাণ (৳)") and inDialog).performTextClearance()
        rule.onNode(hasText("পরিমাণ (৳)") and inDialog).performTextInput("150")
        rule.onNode(hasText("জমা করুন") and inDialog).performClick()
        // 150 is more than the 120 owed, so the payment is refused.
        waitText("চেয়ে বেশি জমা দেওয়া যাবে না", substring = true)

        // After the refused try, the field is found by the 150 it now holds.
        rule.onNode(hasText("150") and inDialog).performTextClearance()
        rule.onNode(hasText("পরিমাণ (৳)") and inDialog).performTextInput("100")
        rule.onNode(hasText("রেফারেন্স") and inDialog).performTextInput("R-1")
        rule.onNode(hasText("জমা করুন") and inDialog).performClick()
        waitText("Payment of ৳100", substring = true)
        // The 100 payment leaves 120 - 100 = 20 owed; the sale's paidAmount becomes 100.
        waitText("৳ 20.00")
        val store = server.db.orgs.getValue(org.id)
        assertEquals(20.0, store.customers.single().due, 0.001)
        assertEquals(100.0, store.sales.single().paidAmount, 0.001)

        // An amount typed with a stray space is read, not a crash.
        rule.onNodeWithText("টাকা জমা নিন").performClick()
        rule.onNode(hasText("পরিমাণ (৳)") and inDialog).performTextClearance()
        // The leading space must still be read as 20, which clears the remaining 20 and leaves
        // nothing owed.
        rule.onNode(hasText("পরিমাণ (৳)") and inDialog).performTextInput(" 20")
        rule.onNode(hasText("জমা করুন") and inDialog).performClick()
        waitText("Payment of ৳20", substring = true)
        // store is the same per-org object read earlier, so it shows the update without being
        // looked up again.
        assertEquals(0.0, store.customers.single().due, 0.001)
    }

    /** A customer owing only an opening balance has no unpaid sale to allocate to. */
    @Test
    fun noUnpaidSaleToAllocate() {
        val org = newOrg()
        // An opening balance of 100 with no sale gives a due of 100 but nothing to allocate a
        // payment to.
        val rina = customer(org, "Rina", openingBalance = 100.0)
        val vm = khataViewModel(rina.id, rina.name)
        rule.setContent { CustomerKhataScreen(vm, onBack = {}, onDetail = {}) }
        waitText("৳ 100.00", substring = true)
        rule.onNodeWithText("টাকা জমা নিন").performClick()
        rule.onNode(hasText("পরিমাণ (৳)") and inDialog).performTextClearance()
        rule.onNode(hasText("পরিমাণ (৳)") and inDialog).performTextInput("50")
        rule.onNode(hasText("জমা করুন") and inDialog).performClick()
        waitText("এই কাস্টমারের কোনো বাকি সেল (Unpaid Sale) পাওয়া যায়নি।")
        // The refused payment leaves the due at 100.
        assertEquals(100.0, server.db.orgs.getValue(org.id).customers.single().due, 0.001)
    }

    /** J30: customer create and edit, a DUE and a CASH sale entry posted to the journal, the ALL/DUE/CASH filter. */
    @Test
    fun hisaberKhataEntriesAndCustomers() {
        val org = newOrg()
        rule.setContent {
            // This screen takes API services, secure storage and the sales repository instead of a
            // ViewModel.
            HisaberKhataScreen(container.financeApiService, container.masterDataApiService, container.secureStorage, container.salesRepository, onNavigateBack = {})
        }
        waitText("কোনো খাতার এন্ট্রি পাওয়া যায়নি")
        // Switches to the customers tab, then opens the add-customer dialog.
        rule.onNodeWithText("কাস্টমার (0)").performClick()
        rule.onNodeWithText("কাস্টমার").performClick()
        rule.onNode(hasText("নাম") and inDialog).performTextInput("Rahim")
        rule.onNode(hasText("ফোন") and inDialog).performTextInput("01911000000")
        rule.onNode(hasText("সংরক্ষণ করুন") and inDialog).performClick()
        waitText("নতুন কাস্টমার যোগ হয়েছে।")
        waitText("Rahim")
        // There is only one customer, so the only edit icon is Rahim's.
        rule.onNodeWithContentDescription("এডিট").performClick()
        rule.onNode(hasText("ঠিকানা") and inDialog).performTextInput("Mirpur")
        rule.onNode(hasText("সংরক্ষণ করুন") and inDialog).performClick()
        waitText("কাস্টমার তথ্য আপডেট হয়েছে")
        assertEquals("Mirpur", server.db.orgs.getValue(org.id).customers.single().address)

        rule.onNodeWithText("এন্ট্রি খাতা (0)").performClick()
        // Without the cash option the entry stays a due sale, and posts 500.
        postEntry(cash = false, amount = "500")
        waitText("বাকিতে বিক্রি সফলভাবে হিসাবের খাতায় যোগ হয়েছে!")
        postEntry(cash = true, amount = "300")
        waitText("নগদ বিক্রি সফলভাবে হিসাবের খাতায় যোগ হয়েছে!")
        snap("hisaber-khata")

        val store = server.db.orgs.getValue(org.id)
        val manual = store.journal.filter { it.referenceType == "MANUAL" }
        // Pairs each MANUAL entry's debited account code with its debit amount; the due entry must
        // debit receivable 500 and the cash entry must debit cash 300, compared as a set so order
        // does not matter.
        val debited = manual.map { e -> e.lines.single { it.debit > 0 }.let { store.accountById(it.accountId).code to it.debit } }
        assertEquals(setOf(Acc.RECEIVABLE to 500.0, Acc.CASH to 300.0), debited.toSet())

        // With the cash filter on, the due row disappears and the cash row stays; the due filter
        // then does the reverse.
        rule.onAllNodesWithText("নগদ বিক্রি")[0].performClick()
        rule.waitUntil(5_000) { hasNoText("বাকিতে বিক্রি — Rahim", substring = true) }
        waitText("নগদ বিক্রি — Rahim", substring = true)
        rule.onAllNodesWithText("বাকিতে বিক্রি")[0].performClick()
        rule.waitUntil(5_000) { hasNoText("নগদ বিক্রি — Rahim", substring = true) }
        waitText("বাকিতে বিক্রি — Rahim", substring = true)
    }

    /**
     * Opens the new-entry dialog, switches to cash only when asked, picks Rahim by name and phone,
     * types the total and saves; each field is scrolled to first because the dialog may not fit on
     * screen.
     */
    private fun postEntry(cash: Boolean, amount: String) {
        rule.onNodeWithText("+ নতুন এন্ট্রি").performClick()
        waitText("নতুন হিসাব এন্ট্রি")
        if (cash) rule.onNode(hasText("নগদ বিক্রি") and inDialog).performClick()
        rule.onNode(hasText("নগদ ক্রেতা নির্বাচন করুন") and inDialog).performClick()
        rule.onNode(hasText("Rahim 01911000000") and inDialog).performScrollTo().performClick()
        rule.onNode(hasText("মোট টাকা (৳)") and inDialog).performScrollTo().performTextInput(amount)
        rule.onNode(hasText("সংরক্ষণ করুন") and inDialog).performScrollTo().performClick()
    }
}
