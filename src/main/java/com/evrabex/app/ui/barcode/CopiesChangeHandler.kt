/*
 * Exposes the view model's copies update as a function that takes the raw text.
 */
package com.evrabex.app.ui.barcode

internal class CopiesChangeHandler(
    private val viewModel: BarcodeLabelViewModel
) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.onCopiesChange(value)
}
