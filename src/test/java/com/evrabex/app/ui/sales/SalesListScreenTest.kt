/*
 * Seeds an organization with two sales through the app's repositories and cancels one of them. It
 * then drives SalesListScreen under Robolectric and checks the view model's uiState after each
 * filter. The status filter and the search combine, so their joint result can be empty even though
 * each one alone matches a sale.
 */
package com.evrabex.app.ui.sales

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.evrabex.app.domain.model.CartItem
import com.evrabex.app.domain.model.PosCart
import com.evrabex.app.domain.model.SaleRecord
import com.evrabex.app.ui.StockScreensTestBase
import java.math.BigDecimal
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowLooper

class SalesListScreenTest : StockScreensTestBase() {
    /** J18: the organization's sales with search and status filters; a row opens its sale. */
    @Test
    fun listsFiltersAndOpens() {
        val org = newOrg()
        val product = product(org, "Oil", 150.0, 10.0)
        val branchId = defaultBranchId(org)
        // The pair holds the cancelled walk-in sale first and Karim's two-unit sale second; only
        // the first is cancelled before the screen loads.
        val (walkIn, karims) = runBlocking {
            val karim = container.masterDataRepository.createCustomer(org.id, "Karim", phone = "01711111111").getOrThrow()
            val sales = container.salesRepository
            val a = sales.submitSale(org.id, branchId, PosCart(items = listOf(CartItem(product, 1, BigDecimal("150")))), UUID.randomUUID().toString()).getOrThrow()
            val b = sales.submitSale(org.id, branchId, PosCart(items = listOf(CartItem(product, 2, BigDecimal("150"))), selectedCustomer = karim), UUID.randomUUID().toString()).getOrThrow()
            container.operationsRepository.cancelSale(org.id, a.id, "wrong item").getOrThrow()
            a to b
        }
        val vm = SalesViewModel.Factory(container.salesRepository, container.secureStorage).create(SalesViewModel::class.java)
        var clicked: SaleRecord? = null
        // Only the third callback is used here: it records the SaleRecord of a tapped row.
        rule.setContent { SalesListScreen(vm, {}, { clicked = it }, {}, {}, {}, {}, {}) }
        waitText(walkIn.saleNumber)
        waitText(karims.saleNumber)

        // The status filter and search narrow the list, this app's own earlier sales included.
        rule.onNodeWithText("বাতিল").performClick()
        // Idling the Robolectric main looper inside the wait lets the view model's reload run
        // before isLoading is checked.
        rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); !vm.uiState.value.isLoading }
        assertEquals(listOf(walkIn.id), vm.uiState.value.sales.map { it.id })
        rule.onNodeWithText(walkIn.saleNumber).performClick()
        assertEquals(walkIn.id, clicked?.id)
        rule.onNodeWithText("বিক্রি নং / গ্রাহক খুঁজুন").performTextInput("Karim")
        rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); !vm.uiState.value.isLoading }
        assertEquals("Karim" to "CANCELLED", vm.uiState.value.searchQuery to vm.uiState.value.selectedStatus)
        // Karim's sale matches the search but is not cancelled, and the cancelled sale was made
        // without a customer, so nothing is left.
        assertEquals(emptyList<String>(), vm.uiState.value.sales.map { it.id })
    }
}
