/*
 * Callable object that runs viewModel.load once per invoke.
 */
package com.evrabex.app.ui.ledger

/** [ChartOfAccountsViewModel] এর `load` রেফারেন্স। */
internal class LoadFunction(private val viewModel: ChartOfAccountsViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.load()
    }
}
