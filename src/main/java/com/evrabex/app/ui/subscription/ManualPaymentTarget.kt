/*
 * Describes what a manual payment is for: either an existing invoice, or a plan bought at a chosen
 * billing cycle.
 */
package com.evrabex.app.ui.subscription

import com.evrabex.app.domain.model.BillingCycle
import com.evrabex.app.domain.model.BillingInvoice
import com.evrabex.app.domain.model.BillingPlan

sealed interface ManualPaymentTarget {
    data class Invoice(
        val invoice: BillingInvoice,
    ) : ManualPaymentTarget

    data class Plan(
        val plan: BillingPlan,
        val cycle: BillingCycle,
    ) : ManualPaymentTarget
}
