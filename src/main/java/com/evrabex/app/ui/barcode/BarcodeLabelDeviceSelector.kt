/*
 * Function object that forwards each chosen printer device straight to the view model's
 * selectDevice.
 */
package com.evrabex.app.ui.barcode

import com.evrabex.app.printer.BluetoothPrinterDevice

internal class BarcodeLabelDeviceSelector(
    private val viewModel: BarcodeLabelViewModel
) : (BluetoothPrinterDevice) -> Unit {
    override fun invoke(device: BluetoothPrinterDevice) = viewModel.selectDevice(device)
}
