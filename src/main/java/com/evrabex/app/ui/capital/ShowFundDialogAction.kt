/*
 * Wraps CapitalViewModel.showFundDialog as a no-argument callback that calls it on each
 * invocation.
 */
package com.evrabex.app.ui.capital

internal class ShowFundDialogAction(private val viewModel: CapitalViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.showFundDialog()
    }
}
