/*
 * A callable object that forwards each chosen stock operation mode to the view model's selectMode.
 */
package com.evrabex.app.ui.inventory

internal class SelectModeFunction(
    private val viewModel: StockOperationsViewModel
) : (StockOperationMode) -> Unit {
    override fun invoke(mode: StockOperationMode) {
        viewModel.selectMode(mode)
    }
}
