/*
 * Immutable state for the barcode label screen, holding the product search, the label settings,
 * the printer choice and the print status. Its two derived properties are recomputed from these
 * fields on every read.
 */
package com.evrabex.app.ui.barcode

import com.evrabex.app.domain.model.Product
import com.evrabex.app.printer.BluetoothPrinterDevice
import com.evrabex.app.printer.PrinterPaperWidth
import com.evrabex.app.util.Code128

data class BarcodeLabelUiState(
    val products: List<Product> = emptyList(),
    val search: String = "",
    val selectedProduct: Product? = null,
    val barcodeText: String = "",
    val copiesText: String = "1",
    val showPrice: Boolean = true,
    val pairedDevices: List<BluetoothPrinterDevice> = emptyList(),
    val selectedDevice: BluetoothPrinterDevice? = null,
    val paperWidth: PrinterPaperWidth = PrinterPaperWidth.WIDTH_58MM,
    val missingPermissions: List<String> = emptyList(),
    val isPrinting: Boolean = false,
    val errorMessage: String? = null,
    val message: String? = null
) {
    /**
     * Name and SKU match case-insensitively, but the barcode must match case-sensitively; a null
     * SKU or barcode never matches. At most 40 products are returned.
     */
    val filteredProducts: List<Product>
        get() = if (search.isBlank()) {
            // A blank search such as "  " shows the first 40 products unfiltered.
            products.take(40)
        } else {
            products.filter { product ->
                product.name.contains(search, ignoreCase = true)
                    || (product.sku?.contains(search, ignoreCase = true) == true)
                    || (product.barcode?.contains(search) == true)
            }.take(40)
        }

    /**
     * Requires both Code128 encodability and a length of at most 60 characters.
     */
    val isBarcodeValid: Boolean
        get() = Code128.isEncodable(barcodeText) && barcodeText.length <= 60
}
