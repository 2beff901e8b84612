/*
 * Opens the add-product dialog with the passed barcode, doing nothing for null, empty or
 * whitespace-only values.
 */
package com.evrabex.app.ui.navigation

import com.evrabex.app.ui.product.ProductViewModel

internal class ProductScanEffect(
    private val passedBarcode: String?,
    private val productViewModel: ProductViewModel,
) {
    suspend fun scan() {
        if (!passedBarcode.isNullOrBlank()) {
            productViewModel.showAddProductDialog(passedBarcode)
        }
    }
}
