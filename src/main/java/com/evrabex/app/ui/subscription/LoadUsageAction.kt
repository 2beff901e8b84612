/*
 * Adapts the view model's loadUsage call into a plain () -> Unit callback.
 */
package com.evrabex.app.ui.subscription

internal class LoadUsageAction(private val viewModel: SubscriptionViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.loadUsage()
    }
}
