/*
 * Covers the purchase list screen and its create dialog, which submits through the finance
 * repository; results are read back from the fake server's store. The dialog refuses a submit with
 * no items and fills the unit cost from the chosen product. It totals the lines, then applies
 * discount and freight. The first purchase in a fresh organization is numbered PUR-000001, which
 * the tests wait for both as the success message and as a list row.
 */
package com.evrabex.app.ui.purchase

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import backend.purchases
import com.evrabex.app.domain.model.Organization
import com.evrabex.app.domain.model.Product
import com.evrabex.app.domain.model.Supplier
import com.evrabex.app.ui.StockScreensTestBase
import java.math.BigDecimal
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class PurchaseListScreenTest : StockScreensTestBase() {

    private fun purchaseViewModel() =
        PurchaseViewModel.Factory(container.financeRepository, container.masterDataRepository, container.salesRepository, container.secureStorage)
            .create(PurchaseViewModel::class.java)

    /** J34: no items refused; a purchase from a supplier with lines, discount, freight and a note; listed; a row opens it. */
    @Test
    fun createListAndOpen() {
        val org = newOrg()
        val rahim = supplier(org, "Rahim Traders")
        val rice = product(org, "Rice", price = 100.0) // purchase price 50
        val vm = purchaseViewModel()
        var opened: String? = null
        rule.setContent { PurchaseListScreen(vm, onBack = {}, onPurchaseClick = { opened = it }) }
        // The empty-list text confirms the first load has finished before the dialog is opened.
        waitText("কোনো ক্রয় নেই")

        rule.onNodeWithContentDescription("নতুন ক্রয়").performClick()
        // Submitting the empty dialog must fail with the no-items message.
        rule.onNode(hasText("Submit Purchase") and inDialog).performClick()
        waitText("Please add at least one product item.")
        rule.onNode(hasText("Supplier") and inDialog).performClick()
        rule.onNodeWithText("Rahim Traders").performClick()
        rule.onNode(hasText("Select Product") and inDialog).performScrollTo().performClick()
        rule.onNodeWithText("Rice").performClick()
        // Picking the product fills in its purchase price, 50.0, as the unit cost.
        waitText("50.0")
        // performTextReplacement replaces the field's current value, so the line is for exactly 4.
        rule.onNode(hasText("Qty") and inDialog).performTextReplacement("4")
        rule.onNode(hasText("Add Item") and inDialog).performScrollTo().performClick()
        // One line of 4 × 50 gives the 200 subtotal.
        waitText("৳ 200.00")
        rule.onNode(hasText("Discount") and inDialog).performScrollTo().performTextReplacement("10")
        rule.onNode(hasText("Freight") and inDialog).performScrollTo().performTextReplacement("5")
        rule.onNode(hasText("Note") and inDialog).performScrollTo().performTextInput("weekly stock")
        // 200 − 10 discount + 5 freight = 195.
        waitText("৳ 195.00")
        snap("purchase-create")
        rule.onNode(hasText("Submit Purchase") and inDialog).performClick()
        waitText("Purchase created successfully: PUR-000001")
        waitText("PUR-000001")
        snap("purchases")

        val saved = server.db.orgs.getValue(org.id).purchases().single()
        assertEquals(rahim.id, saved.supplierId)
        assertEquals(195.0, saved.total, 0.0)
        assertEquals("weekly stock", saved.note)
        // The 4 units bought show as 4.0 in stock at the default branch.
        assertEquals(4.0, server.db.orgs.getValue(org.id).product(rice.id).stock[defaultBranchId(org)])
        rule.onNodeWithText("PUR-000001").performClick()
        // Tapping the row passes the purchase's id to onPurchaseClick.
        assertEquals(saved.id, opened)
    }

    /** Of two suppliers with one name, the one picked is recorded; a discount typed with a stray space is read, not a crash. */
    @Test
    fun sameNamedSupplierAndSpacedDiscount() {
        val org = newOrg()
        supplier(org, "Rahim Traders")
        // Same name, different phone; the picker has to keep the two suppliers apart.
        val second = supplier(org, "Rahim Traders", phone = "01811000000")
        product(org, "Rice", price = 100.0) // purchase price 50
        val vm = purchaseViewModel()
        rule.setContent { PurchaseListScreen(vm, onBack = {}, onPurchaseClick = {}) }
        waitText("কোনো ক্রয় নেই")

        rule.onNodeWithContentDescription("নতুন ক্রয়").performClick()
        rule.onNode(hasText("Supplier") and inDialog).performClick()
        // The picker entry for the second supplier carries its id after the name, and the test
        // selects it by that text.
        rule.onNodeWithText("Rahim Traders (${second.id})").performClick()
        rule.onNode(hasText("Select Product") and inDialog).performScrollTo().performClick()
        rule.onNodeWithText("Rice").performClick()
        waitText("50.0")
        // The line is added without changing the quantity, so it is for 1 at 50.
        rule.onNode(hasText("Add Item") and inDialog).performScrollTo().performClick()
        // A leading space must still be read as a discount of 10, giving 50 − 10 = 40.
        rule.onNode(hasText("Discount") and inDialog).performScrollTo().performTextReplacement(" 10")
        rule.onNode(hasText("Submit Purchase") and inDialog).performClick()
        waitText("Purchase created successfully: PUR-000001")
        val saved = server.db.orgs.getValue(org.id).purchases().single()
        // The picked supplier's id, not the first supplier's, is recorded with the 40 total.
        assertEquals(second.id to 40.0, saved.supplierId to saved.total)
    }

    /** The branch is required: a submit before any branch is chosen (branches still loading) is refused. */
    @Test
    fun submitWithoutBranchRefused() {
        newOrg()
        val vm = purchaseViewModel()
        // No screen is shown and the submit comes at once, so no destination branch has been
        // selected yet.
        vm.submitPurchase()
        assertEquals("Please select a destination branch.", vm.uiState.value.errorMessage)
    }
}
