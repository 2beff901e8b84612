/*
 * Holds the whole subscription screen as one immutable value, with flags derived from the
 * subscription and invoices recomputed on each read.
 */
package com.evrabex.app.ui.subscription

import com.evrabex.app.domain.model.BillingCycle
import com.evrabex.app.domain.model.BillingInvoice
import com.evrabex.app.domain.model.BillingPlan
import com.evrabex.app.domain.model.CurrentSubscription
import com.evrabex.app.domain.model.ManualPaymentProvider
import com.evrabex.app.domain.model.UsageMetric

data class SubscriptionUiState(
    val isLoading: Boolean = false,
    val subscription: CurrentSubscription? = null,
    val usage: List<UsageMetric> = emptyList(),
    val plans: List<BillingPlan> = emptyList(),
    val invoices: List<BillingInvoice> = emptyList(),
    val cycle: BillingCycle = BillingCycle.MONTHLY,
    val errorMessage: String? = null,
    val message: String? = null,
    val isWorking: Boolean = false,
    val checkoutUrl: String? = null,
    val manualTarget: ManualPaymentTarget? = null,
    val manualProvider: ManualPaymentProvider = ManualPaymentProvider.BKASH,
    val manualTransactionId: String = "",
    val manualError: String? = null,
    val isCancelDialogVisible: Boolean = false,
) {
    /**
     * Keeps invoices that are pending or failed, in list order.
     */
    val pendingInvoices: List<BillingInvoice>
        get() = invoices.filter { it.isPending || it.isFailed }

    val canCancel: Boolean
        get() = subscription?.let {
            // Cancelling needs no scheduled cancellation, a status other than CANCELLED and a plan
            // other than FREE, ignoring case; a null plan code still allows it, and a null
            // subscription gives false.
            !it.cancelAtPeriodEnd &&
                !it.status.equals("CANCELLED", ignoreCase = true) &&
                it.planCode?.equals("FREE", ignoreCase = true) != true
        } ?: false

    /**
     * True only when a cancellation is scheduled for period end; a null subscription gives false.
     */
    val canReactivate: Boolean
        get() = subscription?.cancelAtPeriodEnd == true
}
