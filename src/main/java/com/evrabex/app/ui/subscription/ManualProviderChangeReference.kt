/*
 * Wraps a SubscriptionViewModel as a function value for manual payment provider selection.
 */
package com.evrabex.app.ui.subscription

import com.evrabex.app.domain.model.ManualPaymentProvider

private class ManualProviderChangeReference(
    private val receiver: SubscriptionViewModel
) : (ManualPaymentProvider) -> Unit {
    override fun invoke(provider: ManualPaymentProvider) {
        // Each call passes the chosen provider through unchanged and returns nothing.
        receiver.onManualProviderChange(provider)
    }
}
