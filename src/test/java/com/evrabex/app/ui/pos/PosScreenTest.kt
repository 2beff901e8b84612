/*
 * Drives the point-of-sale screen and its view model against the test container's repositories and
 * fake server, then checks what the server stored. Each test builds a fresh organization and a
 * view model through newViewModel. The screen's third callback receives the sale once checkout
 * opens it, and the tests capture it to know when the asynchronous submit has finished. Polls call
 * ShadowLooper.idleMainLooper so work posted to the Robolectric main looper runs while waiting.
 * The offline test turns server.offline on around checkout and then uploads the sync queue, so it
 * relies on the queue holding the sale until processPendingUploads runs.
 */
package com.evrabex.app.ui.pos

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.evrabex.app.data.local.entity.SyncQueueEntityType
import com.evrabex.app.domain.model.PaymentOption
import com.evrabex.app.domain.model.SaleRecord
import com.evrabex.app.ui.StockScreensTestBase
import com.evrabex.app.ui.receipt.ReceiptScreen
import com.evrabex.app.ui.receipt.ReceiptViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLooper

class PosScreenTest : StockScreensTestBase() {
    /**
     * Built through its Factory from the container, so it reads the active organization from
     * container.secureStorage when created; checkoutRules builds a second one after clearing that
     * value.
     */
    private fun newViewModel() = PosViewModel.Factory(
        container.masterDataRepository, container.salesRepository, container.secureStorage,
    ).create(PosViewModel::class.java)

    /** J15: search with stock, cart edits, quick-created customer, discount and part payment, checkout. */
    @Test
    fun sellsFromCatalogue() {
        val org = newOrg()
        // Price 80 with 10 in stock, as the stock text awaited below shows; selling 2 should leave
        // 8.
        val product = product(org, "Rice 1kg", 80.0, 10.0)
        val vm = newViewModel()
        var opened: SaleRecord? = null
        rule.setContent { PosScreen(vm, {}, { opened = it }, {}, {}, {}, {}, {}) }

        rule.onNodeWithText("পণ্য খুঁজুন").performTextInput("Rice")
        waitText("স্টক: 10 pcs", substring = true)
        rule.onNodeWithContentDescription("কার্টে যোগ করুন").performClick()
        // Opens the cart summary, which reads one item after the single add; the increase button
        // then raises the quantity to 2, a subtotal of 160.
        rule.onNodeWithText("1 টি পণ্য").performClick()
        rule.onNodeWithContentDescription("বাড়ান").performClick()
        rule.onNodeWithText("পেমেন্টে যান", substring = true).performClick()

        rule.onNodeWithText("নতুন কাস্টমারের নাম").performTextInput("Karim")
        rule.onNodeWithText("ফোন").performTextInput("01700000000")
        rule.onNodeWithText("কাস্টমার তৈরি করে বাছাই করুন").performScrollTo().performClick()
        // Waiting on the name and phone confirms the new customer is selected before any amounts
        // are entered.
        waitText("Karim (01700000000)")
        rule.onNodeWithText("ছাড়").performScrollTo().performTextInput("10")
        rule.onNodeWithText("পরিশোধ (খালি = পুরো টাকা)").performScrollTo().performTextInput("100")
        // Worked numbers: 2 × 80 = 160, less the 10 discount, gives the 150 total; 100 paid leaves
        // 50 due.
        rule.onNodeWithText("৳ 150.00").assertExists()
        rule.onNodeWithText("৳ 50.00").assertExists()
        rule.onNodeWithText("বিক্রি সম্পন্ন করুন", substring = true).performClick()
        // Submission is asynchronous, and opened is set only when the screen hands over the
        // completed sale, so this poll is the finish signal.
        rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); opened != null }

        val store = server.db.orgs.getValue(org.id)
        val sale = store.sales.single { it.id == opened!!.id }
        // The sale, the customer's balance and the branch stock must all reflect the one checkout:
        // 150/100/50, a 50 due, and 10 − 2 = 8 in stock.
        assertEquals(listOf(150.0, 100.0, 50.0), listOf(sale.totalAmount, sale.paidAmount, sale.dueAmount))
        assertEquals(50.0, store.customers.single { it.name == "Karim" }.due, 0.001)
        assertEquals(8.0, store.products.single { it.id == product.id }.stock[defaultBranchId(org)]!!, 0.001)
        // After a completed sale the view model resets, so the next sale starts with an empty cart
        // and no completedSale.
        assertTrue(vm.uiState.value.cart.items.isEmpty() && vm.uiState.value.completedSale == null)
    }

    /** J16: with the server unreachable the sale is queued, the receipt shows it, and sync uploads it. */
    @Test
    fun offlineSaleQueuedShownAndSynced() {
        val org = newOrg()
        val product = product(org, "Sugar", 60.0, 5.0)
        val vm = newViewModel()
        // The receipt replaces POS once the sale opens, as the navigation does.
        var opened by mutableStateOf<SaleRecord?>(null)
        rule.setContent {
            val sale = opened
            if (sale == null) {
                PosScreen(vm, {}, { opened = it }, {}, {}, {}, {}, {})
            } else {
                // remember keeps one receipt view model across recompositions of this branch.
                val receiptVm = remember {
                    ReceiptViewModel.Factory(
                        saleId = sale.id,
                        salesRepository = container.salesRepository,
                        printerManager = container.bluetoothPrinterManager,
                        secureStorage = container.secureStorage,
                    ).create(ReceiptViewModel::class.java)
                }
                ReceiptScreen(vm = receiptVm, onBack = {}, onNewSale = {})
            }
        }
        val branchId = defaultBranchId(org)
        // Checkout is refused without a branch (see checkoutRules), so the test waits until the
        // default branch is selected before adding the product.
        rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); vm.uiState.value.selectedBranch?.id == branchId }
        vm.addProductToCart(product)
        // The fake server is offline only around checkout; finally turns it back on even if the
        // wait times out, so the upload below can reach it.
        server.offline = true
        try {
            vm.submitCheckout()
            rule.waitUntil(15_000) { ShadowLooper.idleMainLooper(); opened != null }
        } finally {
            server.offline = false
        }
        val sale = opened!!
        val queued = runBlocking { container.syncRepository.observeQueue(org.id).first() }
        // The queued SALE entry's clientId is the id of the sale that opened, which ties the local
        // record to its pending upload.
        assertTrue(queued.any { it.entityType == SyncQueueEntityType.SALE && it.clientId == sale.id })
        waitText(sale.saleNumber)
        // One unit at 60 gives the 60 total shown on the receipt.
        rule.onNodeWithText("৳ 60.00").assertExists()

        // With the server back, uploading the queue must leave it holding exactly one sale with
        // the 60 total.
        runBlocking { container.syncRepository.processPendingUploads(org.id) }.getOrThrow()
        assertEquals(60.0, server.db.orgs.getValue(org.id).sales.single().totalAmount, 0.001)
    }

    /** Checkout refuses an empty cart, a due without customer, and a sale without branch. */
    @Test
    fun checkoutRules() {
        val org = newOrg()
        val product = product(org, "Salt", 30.0, 5.0)
        val vm = newViewModel()
        rule.setContent { PosScreen(vm, {}, {}, {}, {}, {}, {}, {}) }
        // Refusals are reported in submissionError; this order checks an empty cart first, then
        // credit without a customer.
        vm.submitCheckout()
        assertEquals("Cart is empty", vm.uiState.value.submissionError)
        vm.addProductToCart(product)
        vm.setPaymentOption(PaymentOption.CREDIT)
        vm.submitCheckout()
        assertEquals("বাকি/ক্রেডিট বিক্রির জন্য কাস্টমার সিলেক্ট করা আবশ্যক", vm.uiState.value.submissionError)

        // With the active organization cleared, a newly built view model has no branch, so even a
        // filled cart is refused.
        container.secureStorage.saveActiveOrganizationId(null)
        val noOrgVm = newViewModel()
        noOrgVm.addProductToCart(product)
        noOrgVm.submitCheckout()
        assertEquals("No branch selected for sale", noOrgVm.uiState.value.submissionError)
        // None of the refused checkouts reached the server.
        assertTrue(server.db.orgs.getValue(org.id).sales.isEmpty())
    }
}
