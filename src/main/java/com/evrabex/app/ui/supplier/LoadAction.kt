/*
 * Adapts the view model's load() into a () -> Unit callback.
 */
package com.evrabex.app.ui.supplier

internal class LoadAction(
    private val viewModel: SupplierDetailViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.load()
    }
}
