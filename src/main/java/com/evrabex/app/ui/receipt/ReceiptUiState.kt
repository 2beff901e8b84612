/*
 * Holds one immutable snapshot of the receipt screen, covering the loaded sale, receipt layout
 * settings, Bluetooth printer choice and print outcome.
 */
package com.evrabex.app.ui.receipt

import com.evrabex.app.domain.model.SaleRecord
import com.evrabex.app.printer.BluetoothPrinterDevice
import com.evrabex.app.printer.PrinterPaperWidth

/**
 * Defaults describe a fresh screen with no sale, no printers and 58 mm paper; print progress and
 * errors use separate fields from sale loading and its errors.
 */
data class ReceiptUiState(
    val sale: SaleRecord? = null,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val organizationName: String = "EvraBex Business",
    val paperWidth: PrinterPaperWidth = PrinterPaperWidth.WIDTH_58MM,
    val pairedDevices: List<BluetoothPrinterDevice> = emptyList(),
    val selectedDevice: BluetoothPrinterDevice? = null,
    val isPrinting: Boolean = false,
    val printError: String? = null,
    val isPrintSuccess: Boolean = false,
    val missingPermissions: List<String> = emptyList()
)
