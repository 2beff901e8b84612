/*
 * Walks the loans screen from an empty list through taking a loan, paying one installment,
 * expanding its payments, refreshing, and paying off the rest. The screen is given the finance API
 * service directly, and totals are read back through that same service. Later steps depend on the
 * amounts left by earlier ones.
 */
package com.evrabex.app.ui.loans

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.evrabex.app.ui.StockScreensTestBase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LoansScreenTest : StockScreensTestBase() {

    /** J38: a loan is taken, an installment paid, its payments shown, the card refreshed, then paid off. */
    @Test
    fun takePayExpandRefresh() {
        val org = newOrg()
        rule.setContent { LoansScreen(container.financeApiService, container.secureStorage, onBack = {}) }
        waitText("কোনো ঋণ নেই", substring = true)

        rule.onNodeWithContentDescription("ঋণ যোগ করুন").performClick()
        rule.onNode(hasText("ঋণদাতার নাম *") and inDialog).performTextInput("Sonali Bank")
        rule.onNode(hasText("মূল টাকা *") and inDialog).performTextInput("12000")
        // A principal of 12000 gives a total payable of 12000 and a monthly installment of 1000,
        // and the card then shows 0 of 12 installments paid.
        waitText("মোট পরিশোধযোগ্য: ৳12000.00 • মাসিক কিস্তি: ৳1000.00")
        snap("loans-create")
        rule.onNode(hasText("সেভ") and inDialog).performClick()
        waitText("Sonali Bank")
        waitText("মাসিক কিস্তি: ৳1,000 • কিস্তি 0/12")
        waitText("পরবর্তী কিস্তির তারিখ", substring = true)

        rule.onNodeWithText("কিস্তি দিন").performClick()
        // The pay dialog holds the 1000 installment, which is why the field is later found by that
        // text.
        rule.onNode(hasText("পরিশোধ করুন") and inDialog).performClick()
        waitText("মাসিক কিস্তি: ৳1,000 • কিস্তি 1/12")
        // 12000 - 1000 leaves 11000 owed.
        waitText("বাকি: ৳11,000")

        rule.onNodeWithText("পরিশোধ (1)").performClick()
        waitText("(CASH)", substring = true)
        rule.onNodeWithContentDescription("রিফ্রেশ").performClick()
        waitText("বাকি: ৳11,000")
        snap("loans-list")
        // The API reports the 1000 paid, matching what the card shows.
        val loan = runBlocking { container.financeApiService.getLoans(org.id).body()!!.data.single() }
        assertEquals(1000.0, loan.totalPaid, 0.001)

        // Paying the rest completes the loan: the pill turns to paid and the pay button goes.
        rule.onNodeWithText("কিস্তি দিন").performClick()
        rule.onNode(hasText("1000") and inDialog).performTextClearance()
        // 11000 is exactly what remains, so this payment completes the loan.
        rule.onNode(hasText("টাকার পরিমাণ *") and inDialog).performTextInput("11000")
        rule.onNode(hasText("পরিশোধ করুন") and inDialog).performClick()
        waitText("পরিশোধিত")
        assertTrue(hasNoText("কিস্তি দিন"))
    }
}
