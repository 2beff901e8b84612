/*
 * Callable object that passes the chosen option, including null, straight to
 * viewModel.setTypeFilter on each invoke.
 */
package com.evrabex.app.ui.ledger

/** [ChartOfAccountsViewModel] এর `setTypeFilter` রেফারেন্স। */
internal class SetTypeFilterFunction(private val viewModel: ChartOfAccountsViewModel) : Function1<AccountTypeOption?, Unit> {
    override fun invoke(option: AccountTypeOption?) {
        viewModel.setTypeFilter(option)
    }
}
