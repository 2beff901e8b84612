/*
 * A callable object that forwards each invocation to the view model's addLine.
 */
package com.evrabex.app.ui.inventory

internal class AddLineFunction(
    private val viewModel: StockOperationsViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.addLine()
    }
}
