/*
 * Wraps CapitalViewModel.load as a no-argument function value for callbacks.
 */
package com.evrabex.app.ui.capital

internal class LoadCapitalAction(private val viewModel: CapitalViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.load()
    }
}
