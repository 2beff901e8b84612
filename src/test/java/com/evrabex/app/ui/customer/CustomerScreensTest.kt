/*
 * Covers the customer list and customer detail screens. The list test creates a customer through
 * the dialog, checks the server copy, and checks that tapping the row hands that Customer to the
 * click callback. The detail test seeds a due sale, checks the summary and history amounts, opens
 * the sale by tapping it, and archives the customer. Callbacks write into local vars, so
 * navigation is observed without a nav host.
 */
package com.evrabex.app.ui.customer

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.evrabex.app.domain.model.Customer
import com.evrabex.app.ui.StockScreensTestBase
import org.junit.Assert.assertEquals
import org.junit.Test

class CustomerScreensTest : StockScreensTestBase() {

    /** J27: a blank name is refused; a new customer is listed and its row opens the khata. */
    @Test
    fun createListAndOpen() {
        val org = newOrg()
        val vm = viewModel<CustomerViewModel>(CustomerViewModel.Factory(container.masterDataRepository, container.secureStorage))
        var opened: Customer? = null
        rule.setContent { CustomerListScreen(vm, onBack = {}, onCustomerClick = { opened = it }) }
        waitText("কোনো গ্রাহক নেই")

        rule.onNodeWithContentDescription("নতুন গ্রাহক").performClick()
        rule.onNode(hasText("সংরক্ষণ করুন") and inDialog).performClick()
        waitText("Customer name is required.")
        rule.onNode(hasText("নাম *") and inDialog).performTextInput("Karim")
        rule.onNode(hasText("ফোন") and inDialog).performTextInput("01811000000")
        rule.onNode(hasText("সংরক্ষণ করুন") and inDialog).performClick()
        waitText("Customer \"Karim\" created successfully!")
        snap("customers")
        assertEquals("01811000000", server.db.orgs.getValue(org.id).customers.single { it.name == "Karim" }.phone)

        rule.onNodeWithText("Karim").performClick()
        assertEquals("Karim", opened?.name)
    }

    /** J29: sales summary and history, opening a sale, archiving (DELETE O/customers/{id}). */
    @Test
    fun detailSummaryOpenSaleAndArchive() {
        val org = newOrg()
        val karim = customer(org, "Karim")
        // Two units at 60.0 make a due sale of 120, the amount counted on the detail screen below.
        val sale = dueSale(org, karim, product(org, "Flour", price = 60.0, stock = 10.0), 2)
        val vm = viewModel<CustomerDetailViewModel>(CustomerDetailViewModel.Factory(karim.id, karim.name, container.operationsRepository, container.secureStorage))
        var openedSale: String? = null
        rule.setContent { CustomerDetailScreen(vm, onNavigateBack = {}, onOpenKhata = {}, onOpenSale = { openedSale = it }) }
        waitText(sale.saleNumber)
        snap("customer-detail")
        rule.onNode(hasText("মোট বিক্রি")).assertExists()
        // useUnmergedTree counts text inside merged rows as separate nodes, so 2 × 60 = 120.00 is
        // expected exactly three times.
        assertEquals(3, rule.onAllNodes(hasText("৳ 120.00"), useUnmergedTree = true).fetchSemanticsNodes().size) // total, due, the row

        // The history may sit below the summary, so the row is scrolled into view first; the
        // callback receives the sale's id.
        rule.onNodeWithText(sale.saleNumber).performScrollTo().performClick()
        assertEquals(sale.id, openedSale)

        rule.onNodeWithText("গ্রাহক আর্কাইভ করুন").performScrollTo().performClick()
        // The archive button opens a confirmation, and this click confirms it inside the dialog.
        rule.onNode(hasText("আর্কাইভ") and inDialog).performClick()
        waitText("এই গ্রাহক আর্কাইভ করা হয়েছে")
        assertEquals("ARCHIVED", server.db.orgs.getValue(org.id).customers.single().status)
    }
}
