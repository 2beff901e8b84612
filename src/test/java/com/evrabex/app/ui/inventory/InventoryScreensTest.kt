/*
 * Runs the inventory and stock-operations screens under the Compose test rule and checks the
 * results on screen and in the per-branch stock held in server.db. Each test first seeds an
 * organisation and its products through the base-class helpers. It then builds the screen's
 * ViewModel from its Factory with repositories from the shared container and sets the screen as
 * content. Steps find controls by their visible Bengali labels and wait for text before they act,
 * because loading and saving finish on coroutines. Later steps rely on the stock left by earlier
 * ones, so the order of steps matters.
 */
package com.evrabex.app.ui.inventory

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.evrabex.app.ui.StockScreensTestBase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class InventoryScreensTest : StockScreensTestBase() {

    /**
     * Reads the product's stock for one branch straight from the store, bypassing the app; single
     * fails if the name is missing or repeated, and a branch with no entry counts as 0.0 rather
     * than failing.
     */
    private fun stockOf(orgId: String, branchId: String, name: String) =
        server.db.orgs.getValue(orgId).products.single { it.name == name }.stock[branchId] ?: 0.0

    /** J25 and J24: stock per branch, filters, stock in, adjust, movements; the scan button runs the scanner. */
    @Test
    fun stockInAdjustMovementsAndScan() {
        val org = newOrg()
        val branch = defaultBranchId(org)
        // Salt is created without a stock value, and the out-of-stock chip count of 1 waited for
        // below relies on Salt being the only empty product.
        product(org, "Rice", stock = 5.0)
        product(org, "Salt")
        val vm = viewModel<InventoryViewModel>(InventoryViewModel.Factory(container.masterDataRepository, container.salesRepository, container.secureStorage))
        // Captures anything the screen passes to onProductScanResult; the test ends by checking it
        // is still null.
        var scanned: String? = null
        rule.setContent {
            InventoryScreen(vm, onBack = {}, onHomeReset = {}, onPosClick = {}, onReportsClick = {}, onHomeClick = {},
                onProductScanResult = { scanned = it }, onNotificationsClick = {})
        }
        // Waiting for the chip's count proves the products have loaded before anything is clicked.
        waitText("স্টক শেষ (1)")
        snap("inventory")
        // With the out-of-stock filter on, Salt is listed and Rice is not.
        rule.onNodeWithText("স্টক শেষ (1)").performScrollTo().performClick()
        scrollListTo("Salt")
        assertTrue(hasNoText("Rice"))
        // The all-products chip may have scrolled out of the composed part of the list, so it is
        // brought back into view before the click.
        scrollListTo("সব পণ্য (2)")
        rule.onNodeWithText("সব পণ্য (2)").performScrollTo().performClick()

        // Rice's row shows its starting stock of 5 before the stock-in.
        scrollListTo("5 pcs · ৳100.0")
        rule.onAllNodesWithText("স্টক ইন")[0].performClick() // rows sort by name: Rice first
        rule.onNode(hasText("পরিমাণ") and inDialog).performTextInput("3")
        rule.onNode(hasText("নোট") and inDialog).performTextInput("delivery")
        rule.onNode(hasText("সংরক্ষণ করুন") and inDialog).performClick()
        // The stock-in adds 3 to 5, so the row must now read 8.
        scrollListTo("8 pcs · ৳100.0")
        // Waits for the success message to clear so that the adjust click that follows does not
        // overlap it.
        rule.waitUntil(10_000) { hasNoText("স্টক সফলভাবে যোগ করা হয়েছে") }
        // The adjustment of -2 takes 8 down to 6, which both the row and the store must show.
        rule.onAllNodesWithText("সমন্বয়")[0].performClick()
        rule.onNode(hasText("পরিমাণ (+ বা -)") and inDialog).performTextInput("-2")
        rule.onNode(hasText("কারণ") and inDialog).performTextInput("damaged")
        rule.onNode(hasText("সংরক্ষণ করুন") and inDialog).performClick()
        scrollListTo("6 pcs · ৳100.0")
        assertEquals(6.0, stockOf(org.id, branch, "Rice"), 0.0)

        // The movements view must list both the +3 stock-in and the -2 adjustment.
        scrollListTo("স্টক মুভমেন্ট")
        rule.onNodeWithText("স্টক মুভমেন্ট").performClick()
        scrollListTo("-2")
        scrollListTo("+3")

        // No Play services here: the scanner fails and the code's own toast says so; nothing navigates.
        rule.waitUntil(10_000) { runCatching { rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasContentDescription("Scan")) }.isSuccess }
        // The scan icon is reached by scrolling the list node that has a scroll-to-index action,
        // retried until that node is composed.
        rule.onNodeWithContentDescription("Scan").performClick()
        // Calling waitForIdle inside the wait pumps the main looper, so the toast posted after the
        // scanner fails gets recorded.
        rule.waitUntil(10_000) { rule.waitForIdle(); ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("স্ক্যানার"))
        assertEquals(null, scanned)
    }

    /** J26: stock out per line and a transfer between branches reach the stand-in; the VM's checks refuse bad input. */
    @Test
    fun stockOutTransferAndChecks() {
        val org = newOrg()
        val main = defaultBranchId(org)
        // A second branch is created through the repository, blocking, to serve as the transfer
        // target.
        val second = runBlocking { container.salesRepository.createBranch(org.id, "Second", "B2").getOrThrow() }
        product(org, "Oil", stock = 10.0)
        val vm = viewModel<StockOperationsViewModel>(StockOperationsViewModel.Factory(container.operationsRepository, container.masterDataRepository, container.salesRepository, container.secureStorage))
        rule.setContent { StockOperationsScreen(vm, onBack = {}) }
        waitText("Oil")

        // Adding a line before any product is picked is refused with a message.
        rule.onNodeWithText("যোগ করুন").performScrollTo().performClick()
        waitText("আগে একটি পণ্য বেছে নিন")
        rule.onNodeWithText("Oil").performScrollTo().performClick()
        // A negative quantity is refused when the line is added.
        rule.onNode(hasText("পরিমাণ")).performScrollTo().performTextInput("-1")
        rule.onNodeWithText("যোগ করুন").performScrollTo().performClick()
        waitText("সঠিক পরিমাণ লিখুন")
        // Submitting with no lines at all is refused.
        rule.onNodeWithText("স্টক আউট করুন").performScrollTo().performClick()
        waitText("অন্তত একটি পণ্য যোগ করুন")

        // From here the test drives the ViewModel directly; the product list holds only Oil.
        vm.selectProduct(vm.uiState.value.products.single().id)
        vm.onQuantityChange("3")
        vm.addLine()
        waitText("পণ্যের তালিকা (1)")
        snap("stock-operations")
        rule.onNodeWithText("স্টক আউট করুন").performScrollTo().performClick()
        waitText("স্টক আউট হয়েছে")
        rule.waitUntil(10_000) { hasNoText("স্টক আউট হয়েছে") }
        // The stock-out of 3 leaves 10 - 3 = 7 at the main branch.
        assertEquals(7.0, stockOf(org.id, main, "Oil"), 0.0)

        vm.selectMode(StockOperationMode.TRANSFER)
        // Choosing main, the branch the stock was just taken from, as the target triggers the
        // same-branch refusal; the line added below stays and is resubmitted once the target
        // changes.
        vm.selectToBranch(main)
        vm.selectProduct(vm.uiState.value.products.single().id)
        vm.onQuantityChange("4")
        vm.addLine()
        rule.onNodeWithText("ট্রান্সফার করুন").performScrollTo().performClick()
        waitText("একই শাখায় ট্রান্সফার করা যায় না")
        vm.selectToBranch(second.id)
        rule.onNodeWithText("ট্রান্সফার করুন").performScrollTo().performClick()
        waitText("স্টক ট্রান্সফার হয়েছে")
        rule.waitUntil(10_000) { hasNoText("স্টক ট্রান্সফার হয়েছে") }
        // Moving 4 leaves 7 - 4 = 3 at main and gives 0 + 4 = 4 at the second branch.
        assertEquals(3.0 to 4.0, stockOf(org.id, main, "Oil") to stockOf(org.id, second.id, "Oil"))

        // More than the branch holds: the stand-in refuses and the line stays for another try.
        vm.selectMode(StockOperationMode.STOCK_OUT)
        vm.selectProduct(vm.uiState.value.products.single().id)
        // 50 is far above the 3 units main still holds.
        vm.onQuantityChange("50")
        vm.addLine()
        rule.onNodeWithText("স্টক আউট করুন").performScrollTo().performClick()
        rule.waitUntil(10_000) { rule.waitForIdle(); !vm.uiState.value.isSubmitting } // a plain state read does not pump the looper
        // The error comes from the server's refusal, not from the ViewModel's own checks.
        assertTrue("${vm.uiState.value.errorMessage}", vm.uiState.value.errorMessage!!.startsWith("Insufficient stock for Oil"))
        assertEquals(1, vm.uiState.value.lines.size)
        assertEquals(3.0, stockOf(org.id, main, "Oil"), 0.0)
    }
}
