/*
 * Checks the purchase detail screen and its cancel flow against purchases created through the
 * finance repository. The purchase helper records one line at a unit cost of 50 with a 10
 * discount, so 4 units give 4 × 50 − 10 = 190. Cancels reach the server through the operations
 * repository. The screen must then either show success and disable the cancel button, or show the
 * server's refusal and leave the button enabled.
 */
package com.evrabex.app.ui.purchase

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import backend.purchases
import com.evrabex.app.domain.model.Organization
import com.evrabex.app.domain.model.Product
import com.evrabex.app.domain.model.PurchaseItemLine
import com.evrabex.app.domain.model.PurchaseRecord
import com.evrabex.app.domain.model.Supplier
import com.evrabex.app.ui.StockScreensTestBase
import java.math.BigDecimal
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class PurchaseDetailScreenTest : StockScreensTestBase() {

    /**
     * Blocks until the purchase is created, throws if creation fails, and uses a fresh random
     * idempotency key on each call.
     */
    private fun purchase(org: Organization, supplier: Supplier, product: Product, qty: Int): PurchaseRecord = runBlocking {
        container.financeRepository.createPurchase(
            org.id, defaultBranchId(org), supplier.id,
            listOf(PurchaseItemLine(product.id, product.name, BigDecimal(qty), BigDecimal("50"))),
            discount = BigDecimal("10"), note = "weekly", idempotencyKey = UUID.randomUUID().toString(),
        ).getOrThrow()
    }

    /**
     * The factory takes the purchase id, so each screen loads that one purchase.
     */
    private fun detailViewModel(id: String) =
        PurchaseDetailViewModel.Factory(id, container.operationsRepository, container.secureStorage).create(PurchaseDetailViewModel::class.java)

    /** J35: summary, lines and amounts; cancel asks for a reason, which reaches the server; then no second cancel. */
    @Test
    fun detailAndCancelWithReason() {
        val org = newOrg()
        val bought = purchase(org, supplier(org, "Rahim Traders"), product(org, "Rice"), 4)
        rule.setContent { PurchaseDetailScreen(detailViewModel(bought.id), onBack = {}) }
        waitText("Rahim Traders")
        waitText("Rice")
        // The net amount after the discount, 190.
        waitText("৳ 190.00")
        snap("purchase-detail")

        rule.onNodeWithText("ক্রয় বাতিল করুন").performScrollTo().performClick()
        rule.onNode(hasText("বাতিলের কারণ") and inDialog).performTextInput("Damaged goods")
        // The dialog's confirm button has the same label as the screen's button, so it is matched
        // inside the dialog.
        rule.onNode(hasText("ক্রয় বাতিল করুন") and inDialog).performClick()
        waitText("ক্রয় বাতিল হয়েছে")
        waitText("CANCELLED")
        // The typed reason is stored on the server's purchase.
        assertEquals("Damaged goods", server.db.orgs.getValue(org.id).purchases().single().cancelReason)
        // After cancelling, the button is still shown but disabled, so a second cancel can't be
        // sent.
        rule.onNodeWithText("ক্রয় বাতিল করুন").performScrollTo().assertIsNotEnabled()
    }

    /** A cancel the server refuses (the goods are already sold) shows its reason and leaves the purchase as it was. */
    @Test
    fun cancelRefusedWhenStockSold() {
        val org = newOrg()
        val rice = product(org, "Rice")
        val bought = purchase(org, supplier(org, "Rahim Traders"), rice, 4)
        // Selling 3 of the 4 bought leaves too little stock for the cancel to take back.
        dueSale(org, customer(org, "Karim"), rice, 3)
        rule.setContent { PurchaseDetailScreen(detailViewModel(bought.id), onBack = {}) }
        waitText("Rice")
        rule.onNodeWithText("ক্রয় বাতিল করুন").performScrollTo().performClick()
        // Confirmed with no reason typed; the message shown is the server's refusal.
        rule.onNode(hasText("ক্রয় বাতিল করুন") and inDialog).performClick()
        waitText("Not enough stock of Rice", substring = true)
        // After the refusal the server still has the purchase as COMPLETED, and the button stays
        // enabled for another try.
        assertEquals("COMPLETED", server.db.orgs.getValue(org.id).purchases().single().status)
        rule.onNodeWithText("ক্রয় বাতিল করুন").performScrollTo().assertIsEnabled()
    }
}
