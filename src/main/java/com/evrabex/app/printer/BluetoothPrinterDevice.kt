/*
 * Holds a paired printer's name and the address that printReceipt takes.
 */
package com.evrabex.app.printer

data class BluetoothPrinterDevice(
    val name: String,
    val address: String,
)
