/*
 * Covers the supplier list, detail and archive screens under Robolectric. Data is seeded through
 * base-class helpers and the app's repositories, and results are checked both on screen and in the
 * server's per-organization store. Dialog fields are matched together with inDialog, so a label
 * shared by the screen and its open dialog resolves to one node. Navigation callbacks only record
 * the id they receive, which the tests compare with server ids.
 */
package com.evrabex.app.ui.supplier

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import backend.suppliers
import com.evrabex.app.domain.model.Organization
import com.evrabex.app.domain.model.PurchaseItemLine
import com.evrabex.app.domain.model.Supplier
import com.evrabex.app.ui.StockScreensTestBase
import java.math.BigDecimal
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class SupplierScreensTest : StockScreensTestBase() {

    /**
     * Looks the supplier up on the server by exact name; single fails the test if none or several
     * match.
     */
    private fun serverSupplier(org: Organization, name: String) = server.db.orgs.getValue(org.id).suppliers().single { it.name == name }

    /** J31: blank name refused, a supplier added and listed, search, a row opens it, the archive opens. */
    @Test
    fun listAddSearchAndOpen() {
        val org = newOrg()
        supplier(org, "Karim Foods", phone = "01711000001")
        val vm = SupplierViewModel.Factory(container.financeRepository, container.secureStorage).create(SupplierViewModel::class.java)
        var opened: String? = null
        var archiveOpened = false
        rule.setContent { SupplierListScreen(vm, onBack = {}, onSupplierClick = { opened = it }, onArchive = { archiveOpened = true }) }
        waitText("Karim Foods")

        rule.onNodeWithContentDescription("নতুন সাপ্লায়ার").performClick()
        // The name is whitespace only, so saving must show the required-name error rather than
        // create a supplier.
        rule.onNode(hasText("নাম *") and inDialog).performTextInput("   ")
        rule.onNode(hasText("সংরক্ষণ করুন") and inDialog).performClick()
        waitText("Supplier name is required.")
        // Replacement clears the whitespace typed above instead of appending to it.
        rule.onNode(hasText("নাম *") and inDialog).performTextReplacement("Rahim Traders")
        rule.onNode(hasText("ফোন") and inDialog).performTextInput("01911000000")
        // The field is scrolled into view before its text is replaced.
        rule.onNode(hasText("শুরুর পাওনা") and inDialog).performScrollTo().performTextReplacement("250")
        rule.onNode(hasText("সংরক্ষণ করুন") and inDialog).performClick()
        rule.waitUntil(10_000) { hasNoText("নতুন সাপ্লায়ার") } // the dialog closes once saved
        waitText("Rahim Traders")
        snap("suppliers")
        with(serverSupplier(org, "Rahim Traders")) {
            assertEquals("01911000000", phone)
            // The opening balance typed as text arrives on the server as the number 250.
            assertEquals(250.0, openingBalance, 0.0)
        }

        rule.onNodeWithText("নাম বা ফোন দিয়ে খুঁজুন").performTextInput("Rahim")
        rule.waitUntil(10_000) { hasNoText("Karim Foods") && !hasNoText("Rahim Traders") } // not the loading state between
        // The click action and the !inDialog matcher pick the clickable list row outside any
        // dialog.
        rule.onNode(hasText("Rahim Traders") and hasClickAction() and !inDialog).performSemanticsAction(SemanticsActions.OnClick)
        assertEquals(serverSupplier(org, "Rahim Traders").id, opened)
        rule.onNodeWithContentDescription("সাপ্লায়ার আর্কাইভ").performClick()
        assertEquals(true, archiveOpened)
    }

    /** J32: info with the due, khata lines and purchases; edit (blank name can't be saved); archive, then restore. */
    @Test
    fun detailEditArchiveRestore() {
        val org = newOrg()
        val s = supplier(org, "Rahim Traders", phone = "01911000000", opening = 100.0)
        val rice = product(org, "Rice")
        // Four units at 50 each; its purchase number is what the screen must list and what a tap
        // must hand back.
        val purchase = runBlocking {
            container.financeRepository.createPurchase(
                org.id, defaultBranchId(org), s.id,
                listOf(PurchaseItemLine(rice.id, rice.name, BigDecimal("4"), BigDecimal("50"))),
                note = "first", idempotencyKey = UUID.randomUUID().toString(),
            ).getOrThrow()
        }
        val vm = SupplierDetailViewModel.Factory(s.id, container.operationsRepository, container.secureStorage)
            .create(SupplierDetailViewModel::class.java)
        var openedPurchase: String? = null
        rule.setContent { SupplierDetailScreen(vm, onNavigateBack = {}, onOpenPurchase = { openedPurchase = it }) }
        waitText(purchase.purchaseNumber)
        snap("supplier-detail")
        waitText("SUP-0001")
        waitText("৳ 300.00") // the due: opening 100 + purchase 200
        // The opening balance shows as its own khata line with this description.
        waitText("Opening balance of Rahim Traders")
        rule.onNodeWithText(purchase.purchaseNumber).performScrollTo().performClick()
        assertEquals(purchase.id, openedPurchase)

        rule.onNodeWithText("সম্পাদনা করুন").performScrollTo().performClick()
        rule.onNode(hasText("নাম *") and inDialog).performTextReplacement(" ")
        // A single space as the name leaves the save button disabled.
        rule.onNode(hasText("সংরক্ষণ করুন") and inDialog).assertIsNotEnabled()
        rule.onNode(hasText("নাম *") and inDialog).performTextReplacement("Rahim & Sons")
        rule.onNode(hasText("ফোন") and inDialog).performTextReplacement("01922000000")
        rule.onNode(hasText("সংরক্ষণ করুন") and inDialog).performClick()
        waitText("সাপ্লায়ারের তথ্য সংরক্ষণ হয়েছে")
        assertEquals("01922000000", serverSupplier(org, "Rahim & Sons").phone)

        rule.onNodeWithContentDescription("আর্কাইভ").performClick()
        // The archive icon opens a confirmation dialog; the action runs only after its button is
        // pressed.
        rule.onNode(hasText("আর্কাইভ করুন") and inDialog).performClick()
        waitText("সাপ্লায়ার আর্কাইভ হয়েছে")
        // The status text on the detail screen changes along with the snackbar.
        waitText("ARCHIVED")
        assertEquals("ARCHIVED", serverSupplier(org, "Rahim & Sons").status)

        rule.waitUntil(10_000) { hasNoText("সাপ্লায়ার আর্কাইভ হয়েছে") } // the snackbar sits over the button
        rule.onNodeWithText("সক্রিয় করুন").performScrollTo().performClick()
        // The button on the screen and the one in the confirmation dialog share a label, so
        // inDialog selects the confirming one.
        rule.onNode(hasText("সক্রিয় করুন") and inDialog).performClick()
        waitText("সাপ্লায়ার আবার সক্রিয় হয়েছে")
        assertEquals("ACTIVE", serverSupplier(org, "Rahim & Sons").status)
    }

    /** J33: only archived suppliers are listed; a row opens the detail. */
    @Test
    fun archiveListsArchivedAndOpens() {
        val org = newOrg()
        supplier(org, "Karim Foods")
        val gone = supplier(org, "Old Mill")
        // The supplier is archived through the repository before the screen is built, so the list
        // must show it from its first load.
        runBlocking { container.operationsRepository.archiveSupplier(org.id, gone.id).getOrThrow() }
        val vm = SupplierArchiveViewModel.Factory(container.operationsRepository, container.secureStorage)
            .create(SupplierArchiveViewModel::class.java)
        var opened: String? = null
        rule.setContent { SupplierArchiveScreen(vm, onBack = {}, onOpenSupplier = { opened = it }) }
        waitText("Old Mill")
        snap("supplier-archive")
        // The active supplier must be absent from the archive list.
        assertEquals(true, hasNoText("Karim Foods"))
        rule.onNodeWithText("Old Mill").performClick()
        assertEquals(gone.id, opened)
    }
}
