/*
 * Exposes the view model's show-price toggle as a function that takes the new flag.
 */
package com.evrabex.app.ui.barcode

internal class ShowPriceChangeHandler(
    private val viewModel: BarcodeLabelViewModel
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) = viewModel.onShowPriceChange(value)
}
