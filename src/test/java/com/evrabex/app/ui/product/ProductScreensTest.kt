/*
 * Exercises the product list and archive screens end to end. A barcode scan opens the add dialog,
 * saves go through the master-data repository to the fake server, and archive changes go through
 * the operations repository. Both tests read the server's stored product objects directly, and the
 * checks after each edit rely on those objects being updated in place. Dialog fields are found by
 * their label or current text combined with inDialog.
 */
package com.evrabex.app.ui.product

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.evrabex.app.ui.StockScreensTestBase
import com.evrabex.app.ui.navigation.ProductScanEffect
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class ProductScreensTest : StockScreensTestBase() {

    /** J21 (and J24's unknown code): the route's barcode opens the add dialog prefilled; blank name refused; add with a category picked from its field, then edit. */
    @Test
    fun addFromBarcodeThenEdit() {
        val org = newOrg()
        val drinks = runBlocking { container.masterDataRepository.createCategory(org.id, "Drinks", "").getOrThrow() }
        val vm = viewModel<ProductViewModel>(ProductViewModel.Factory(container.masterDataRepository, container.secureStorage))
        rule.setContent { ProductListScreen(vm, onBack = {}, onHomeReset = {}, onPos = {}, onInventory = {}, onReports = {}, onHome = {}) }
        // Runs the route's scan effect directly with a barcode the catalogue doesn't know, which
        // opens the add dialog.
        runBlocking { ProductScanEffect("8901234567890", vm).scan() }
        waitText("নতুন পণ্য")
        rule.onNode(hasText("8901234567890") and inDialog).assertExists()
        // The SKU is prefilled from the barcode; here it is "SKU-" followed by the barcode's last
        // six digits, 567890.
        rule.onNode(hasText("SKU-567890") and inDialog).assertExists()
        snap("product-dialog")

        // Saving while the name is still blank must be refused with the name-required error.
        rule.onNode(hasText("সংরক্ষণ করুন") and inDialog).performScrollTo().performClick()
        waitText("Product name is required.")
        rule.onNode(hasText("e.g. Miniket Rice 5kg") and inDialog).performTextInput("Tea")
        rule.onNode(hasText("Selling Price (৳)") and inDialog).performScrollTo().performTextInput("120")
        // The category field starts at "No category"; picking the created category makes the saved
        // product carry its id.
        rule.onNode(hasText("No category") and inDialog).performScrollTo().performClick()
        rule.onNodeWithText("Drinks").performClick()
        rule.onNode(hasText("সংরক্ষণ করুন") and inDialog).performScrollTo().performClick()
        waitText("Product \"Tea\" created successfully!")
        waitText("৳120.0 / pcs")
        snap("product-list")
        val store = server.db.orgs.getValue(org.id)
        // The server stores the scanned barcode, the typed price 120 and the picked category's id.
        assertEquals(Triple("8901234567890", 120.0, drinks.id), store.products.single().let { Triple(it.barcode, it.sellingPrice, it.categoryId) })
        // The draft row (prod_client_…) may still be listed for a frame; edit the server's row.
        rule.waitUntil(5_000) { rule.mainClock.advanceTimeByFrame(); rule.waitForIdle(); vm.products.value.map { it.id } == listOf(store.products.single().id) }

        rule.onNodeWithText("Tea").performClick()
        waitText("পণ্য সম্পাদনা")
        // The price field is found by its current value, 120, cleared, and then refilled through
        // its label with 150.
        rule.onNode(hasText("120") and inDialog).performScrollTo().performTextClearance()
        rule.onNode(hasText("Selling Price (৳)") and inDialog).performScrollTo().performTextInput("150")
        rule.onNode(hasText("সংরক্ষণ করুন") and inDialog).performScrollTo().performClick()
        waitText("Product \"Tea\" updated successfully!")
        waitText("৳150.0 / pcs")
        // The server updates the product object in place, so the one read before the edit now
        // shows 150.
        assertEquals(150.0, store.products.single().sellingPrice, 0.0)
    }

    /** J22: archive an active product (DELETE products/{id}/archive), find it on the archive tab, restore it. */
    @Test
    fun archiveAndRestore() {
        val org = newOrg()
        product(org, "Soap")
        val vm = viewModel<ProductArchiveViewModel>(ProductArchiveViewModel.Factory(container.operationsRepository, container.secureStorage))
        rule.setContent { ProductArchiveScreen(vm, onNavigateBack = {}) }
        waitText("Soap")
        snap("product-archive")

        rule.onAllNodes(hasText("আর্কাইভ"))[1].performClick() // the row's button (the tab chip is first)
        // The confirmation dialog's button has the same label as the row's button, so it is
        // matched inside the dialog.
        rule.onNode(hasText("আর্কাইভ") and inDialog).performClick()
        waitText("Soap আর্কাইভ হয়েছে")
        val stored = server.db.orgs.getValue(org.id).products.single()
        // Archiving sets the server's status to DISCONTINUED.
        assertEquals("DISCONTINUED", stored.status)

        // Index 0 is the tab chip, which switches to the archived list where the product shows
        // again.
        rule.onAllNodes(hasText("আর্কাইভ"))[0].performClick()
        waitText("Soap")
        rule.onNodeWithText("রিস্টোর").performClick()
        rule.onNode(hasText("রিস্টোর") and inDialog).performClick()
        waitText("Soap আবার সক্রিয় হয়েছে")
        // stored is the object read before the restore, and it now shows ACTIVE without being read
        // again.
        assertEquals("ACTIVE", stored.status)
    }
}
