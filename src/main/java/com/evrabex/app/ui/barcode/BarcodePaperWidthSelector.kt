/*
 * Function object that forwards each chosen paper width straight to the view model's
 * selectPaperWidth.
 */
package com.evrabex.app.ui.barcode

import com.evrabex.app.printer.PrinterPaperWidth

internal class BarcodePaperWidthSelector(
    private val viewModel: BarcodeLabelViewModel
) : (PrinterPaperWidth) -> Unit {
    override fun invoke(paperWidth: PrinterPaperWidth) = viewModel.selectPaperWidth(paperWidth)
}
