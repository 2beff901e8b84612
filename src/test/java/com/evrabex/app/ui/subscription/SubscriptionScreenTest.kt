/*
 * Drives SubscriptionScreen under Robolectric against the in-process server, whose
 * per-organization store the tests read back to check invoices and subscription status. The first
 * test goes through a yearly checkout, a manual payment, a cancel and a reactivation. The second
 * checks that a blank transaction id stops at the view model. Dialog steps call the view model
 * directly, and each step ends with a wait that idles the main looper until uiState settles.
 */
package com.evrabex.app.ui.subscription

import android.app.Application
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.evrabex.app.domain.model.BillingCycle
import com.evrabex.app.ui.StockScreensTestBase
import backend.invoices
import backend.subscription
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/**
 * Every test in this class runs on a 411 by 891 dp screen configuration.
 */
@Config(qualifiers = "w411dp-h891dp")
class SubscriptionScreenTest : StockScreensTestBase() {
    private fun newViewModel() = SubscriptionViewModel.Factory(container.operationsRepository, container.secureStorage)
        .create(SubscriptionViewModel::class.java)

    /** J14: plan, usage and plans; yearly checkout opens the payment page; manual payment; cancel, reactivate. */
    @Test
    fun checkoutManualPaymentCancelReactivate() {
        val org = newOrg()
        val store = server.db.orgs.getValue(org.id)
        val vm = newViewModel()
        rule.setContent { SubscriptionScreen(viewModel = vm, onNavigateBack = {}) }
        waitText("✓ আপনার বর্তমান প্ল্যান")
        rule.onNodeWithText("ব্যবহার").assertExists()

        // The OnClick semantics action fires the node's click handler without a touch gesture.
        rule.onNodeWithText("বার্ষিক").performSemanticsAction(SemanticsActions.OnClick)
        rule.waitUntil(5_000) { ShadowLooper.idleMainLooper(); vm.uiState.value.cycle == BillingCycle.YEARLY }
        // Several nodes carry this label, so the first one is taken and scrolled into view before
        // the click.
        rule.onAllNodesWithText("PerPay দিয়ে পে (স্বয়ংক্রিয়)")[0].performScrollTo().performClick()
        // Either field ends the wait, so a checkout that only sets a message does not hold the
        // test until the timeout.
        rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); vm.uiState.value.message != null || vm.uiState.value.checkoutUrl != null }
        // Back from the payment page: the screen reloads on resume.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitText("বকেয়া ইনভয়েস")
        // Robolectric's shadow records the intent the screen started, which must be a view intent
        // for a checkout URL.
        val started = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertTrue(started.dataString!!.contains("/billing/checkout/"))
        val invoice = store.invoices().single()
        assertEquals("YEARLY" to "PENDING", invoice.billingCycle to invoice.status)

        // The dialogs are driven through the calls their buttons and fields make: with one of them
        // open, Compose never reports idle under Robolectric here.
        vm.startManualInvoicePayment(vm.uiState.value.pendingInvoices.single())
        vm.onManualTransactionIdChange("TXN12345")
        vm.submitManualPayment()
        rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); vm.uiState.value.manualTarget == null && !vm.uiState.value.isLoading }
        waitText("জমা দেওয়া TxnID: TXN12345", substring = true)
        // The invoice object read before the payment is checked again, so this relies on the
        // server updating that same record in place.
        assertEquals("TXN12345" to "PENDING", invoice.transactionId to invoice.status)

        rule.onNodeWithText("বাতিল করুন").assertExists()
        vm.showCancelDialog()
        // An empty reason is passed straight to the view model.
        vm.cancelSubscription("")
        // The repository cancels at once (not at period end), so the screen offers no "চালু করুন"
        // afterwards; reactivation is asked for directly.
        rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); !vm.uiState.value.isCancelDialogVisible && !vm.uiState.value.isWorking }
        assertEquals("CANCELLED", store.subscription().status)
        vm.reactivate()
        // Reactivation puts the subscription back in TRIAL status, after which the cancel button
        // is offered again.
        rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); store.subscription().status == "TRIAL" && !vm.uiState.value.isWorking }
        waitText("বাতিল করুন")
    }

    /** A manual payment without a transaction id never reaches the server. */
    @Test
    fun blankTransactionIdRefused() {
        val org = newOrg()
        val vm = newViewModel()
        rule.setContent { SubscriptionScreen(viewModel = vm, onNavigateBack = {}) }
        rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); vm.uiState.value.plans.isNotEmpty() }
        vm.startManualPlanPayment(vm.uiState.value.plans.first { it.code == "PRO" })
        vm.onManualTransactionIdChange("   ")
        vm.submitManualPayment()
        // No wait is needed: the error is already set when submitManualPayment returns.
        assertEquals("ট্রানজেকশন আইডি লিখুন", vm.uiState.value.manualError)
        assertTrue(server.db.orgs.getValue(org.id).invoices().isEmpty())
    }
}
