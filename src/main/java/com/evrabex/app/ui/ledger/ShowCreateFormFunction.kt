/*
 * Callable object that calls viewModel.showCreateForm each time it is invoked and takes no
 * arguments.
 */
package com.evrabex.app.ui.ledger

/** [ChartOfAccountsViewModel] এর `showCreateForm` রেফারেন্স। */
internal class ShowCreateFormFunction(private val viewModel: ChartOfAccountsViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.showCreateForm()
    }
}
