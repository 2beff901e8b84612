/*
 * Adapts the view model's startEditing() into a () -> Unit callback.
 */
package com.evrabex.app.ui.supplier

internal class StartEditingAction(
    private val viewModel: SupplierDetailViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.startEditing()
    }
}
