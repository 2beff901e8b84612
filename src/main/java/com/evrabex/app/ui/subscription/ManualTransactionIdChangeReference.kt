/*
 * Wraps a SubscriptionViewModel as a function value for manual transaction ID edits.
 */
package com.evrabex.app.ui.subscription

private class ManualTransactionIdChangeReference(
    private val receiver: SubscriptionViewModel
) : (String) -> Unit {
    override fun invoke(value: String) {
        // Passes the text through unchanged.
        receiver.onManualTransactionIdChange(value)
    }
}
