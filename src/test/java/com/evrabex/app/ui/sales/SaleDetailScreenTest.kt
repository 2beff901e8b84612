/*
 * Tests the sale detail screen's receipt link, partial return and cancel, and also the return
 * input checks and the settlement choices offered. Sales are created directly through the sales
 * repository as 3 units at 50, with or without a newly created customer. The dialogs are driven by
 * calling the view model's methods rather than tapping, and each step then polls the main looper
 * until the view model's state settles. The second test swaps the sale shown through a Compose
 * state, so one composition hosts a view model for each sale.
 */
package com.evrabex.app.ui.sales

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.evrabex.app.domain.model.CartItem
import com.evrabex.app.domain.model.Organization
import com.evrabex.app.domain.model.Product
import com.evrabex.app.domain.model.PosCart
import com.evrabex.app.domain.model.ReturnSettlement
import com.evrabex.app.domain.model.SaleRecord
import com.evrabex.app.ui.StockScreensTestBase
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.math.BigDecimal
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/**
 * Runs under a fixed 411 × 891 dp screen configuration.
 */
@Config(qualifiers = "w411dp-h891dp")
class SaleDetailScreenTest : StockScreensTestBase() {
    /**
     * A null customer gives a walk-in sale; otherwise the customer is created and attached to the
     * cart.
     */
    private fun sell(org: Organization, product: Product, customer: String?): SaleRecord = runBlocking {
        val buyer = customer?.let { container.masterDataRepository.createCustomer(org.id, it).getOrThrow() }
        val cart = PosCart(items = listOf(CartItem(product, 3, BigDecimal("50"))), selectedCustomer = buyer)
        container.salesRepository.submitSale(org.id, defaultBranchId(org), cart, UUID.randomUUID().toString()).getOrThrow()
    }

    /**
     * Each view model loads only the sale id it is built with.
     */
    private fun newViewModel(saleId: String) = SaleDetailViewModel.Factory(saleId, container.operationsRepository, container.secureStorage)
        .create(SaleDetailViewModel::class.java)

    /** J19: view, open receipt, return one item with a cash refund, then cancel with a reason. */
    @Test
    fun returnThenCancel() {
        val org = newOrg()
        val sale = sell(org, product(org, "Soap", 50.0, 10.0), "Karim")
        val vm = newViewModel(sale.id)
        var receiptFor: String? = null
        rule.setContent { SaleDetailScreen(vm, {}, { receiptFor = it }) }
        waitText("Karim")
        rule.onNodeWithText("রসিদ দেখুন").performScrollTo().performClick()
        // The receipt button passes the sale's id to the third callback.
        assertEquals(sale.id, receiptFor)

        // Both actions are offered on the completed sale before either is used.
        rule.onNodeWithText("ফেরত নিন", substring = true).assertExists()
        rule.onNodeWithText("বিক্রিটি বাতিল করুন", substring = true).assertExists()

        // The dialogs are driven through the calls their buttons and fields make: with one of them
        // open, Compose never reports idle under Robolectric here.
        vm.showReturnDialog()
        // The sale has one line, and 1 of its 3 units is set for return.
        vm.onReturnQuantityChange(vm.uiState.value.sale!!.lines.single().saleItemId, "1")
        vm.onSettlementChange(ReturnSettlement.CASH_REFUND)
        vm.submitReturn("damaged")
        // The return is done once the dialog has closed and loading has ended.
        rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); !vm.uiState.value.isReturnDialogVisible && !vm.uiState.value.isLoading }
        val stored = server.db.orgs.getValue(org.id).sales.single()
        // The server records 1 unit returned on the line, with the settlement and reason given.
        assertEquals(1.0, stored.items.single().returnedQuantity, 0.001)
        assertEquals("CASH_REFUND" to "damaged", stored.returns.single().settlement to stored.returns.single().reason)

        vm.showCancelDialog()
        // Cancelling comes after the return on the same sale; the wait is for the view model to
        // see CANCELLED.
        vm.cancelSale("wrong bill")
        rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); vm.uiState.value.sale?.status == "CANCELLED" }
        // stored is the server object read earlier, and it now holds the cancel status and reason.
        assertEquals("CANCELLED" to "wrong bill", stored.status to stored.cancelReason)
    }

    /** Return quantities are bounded by what is left; settlement choices follow the customer. */
    @Test
    fun returnQuantityBoundsAndSettlementChoices() {
        val org = newOrg()
        val soap = product(org, "Soap", 50.0, 10.0)
        val walkIn = sell(org, soap, null)
        val credited = sell(org, soap, "Karim")
        // Changing saleId recomposes the screen with another sale's view model.
        var saleId by mutableStateOf(walkIn.id)
        val vms = mutableMapOf<String, SaleDetailViewModel>()
        // getOrPut creates each view model once, during composition, and reuses it on
        // recomposition; the test takes it from the map after that.
        rule.setContent { SaleDetailScreen(vms.getOrPut(saleId) { newViewModel(saleId) }, {}, {}) }
        val vm = vms.getValue(walkIn.id)
        rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); vm.uiState.value.sale != null }
        // A walk-in sale offers only a cash refund, which the dialog preselects.
        assertEquals(listOf(ReturnSettlement.CASH_REFUND), vm.availableSettlements())
        vm.showReturnDialog()
        assertEquals(ReturnSettlement.CASH_REFUND, vm.uiState.value.settlement)
        val line = vm.uiState.value.sale!!.lines.single()
        // Each bad quantity is paired with its expected error: 4 is more than the 3 sold, −1 is
        // negative, "abc" is not a number, and 0 leaves nothing to return.
        for ((typed, error) in listOf(
            "4" to "Soap: সর্বোচ্চ 3.0 ফেরত নেওয়া যাবে",
            "-1" to "Soap: পরিমাণ ঋণাত্মক হতে পারে না",
            "abc" to "Soap: সঠিক সংখ্যা লিখুন",
            "0" to "অন্তত একটি পণ্যের ফেরতের পরিমাণ দিন",
        )) {
            vm.onReturnQuantityChange(line.saleItemId, typed)
            vm.submitReturn("")
            assertEquals(error, vm.uiState.value.returnError)
        }
        // None of the refused submits produced a success message.
        assertNull(vm.uiState.value.message)

        saleId = credited.id
        // Waits until recomposition has created the view model for the customer's sale.
        rule.waitUntil(5_000) { ShadowLooper.idleMainLooper(); credited.id in vms }
        val customerVm = vms.getValue(credited.id)
        rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); customerVm.uiState.value.sale != null }
        // With a customer, every settlement is offered and the dialog preselects KHATA_CREDIT.
        assertEquals(ReturnSettlement.entries, customerVm.availableSettlements())
        customerVm.showReturnDialog()
        assertEquals(ReturnSettlement.KHATA_CREDIT, customerVm.uiState.value.settlement)
    }
}

