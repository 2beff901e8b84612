/*
 * Exposes the view model's barcode update as a function that takes the new text.
 */
package com.evrabex.app.ui.barcode

internal class BarcodeChangeHandler(
    private val viewModel: BarcodeLabelViewModel
) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.onBarcodeChange(value)
}
