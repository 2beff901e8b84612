/*
 * A callable object that passes the raw quantity text, unparsed, to the view model's
 * onQuantityChange.
 */
package com.evrabex.app.ui.inventory

internal class QuantityChangeFunction(
    private val viewModel: StockOperationsViewModel
) : (String) -> Unit {
    override fun invoke(quantity: String) {
        viewModel.onQuantityChange(quantity)
    }
}
