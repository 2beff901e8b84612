/*
 * Immutable screen state for stock operations: the operation mode, available branches and
 * products, chosen source and target branches, quantity kept as raw text, accumulated lines and
 * submission status, plus a derived, search-filtered product list.
 */
package com.evrabex.app.ui.inventory

import com.evrabex.app.domain.model.Branch
import com.evrabex.app.domain.model.Product

data class StockOperationsUiState(
    val mode: StockOperationMode = StockOperationMode.STOCK_OUT,
    val branches: List<Branch> = emptyList(),
    val products: List<Product> = emptyList(),
    val fromBranchId: String? = null,
    val toBranchId: String? = null,
    val productSearch: String = "",
    val selectedProductId: String? = null,
    val quantityText: String = "",
    val lines: List<StockLine> = emptyList(),
    val note: String = "",
    val isSubmitting: Boolean = false,
    val errorMessage: String? = null,
    val message: String? = null
) {
    val filteredProducts: List<Product>
        get() {
            // A blank search shows the first 30 products; otherwise name and SKU match
            // case-insensitively, barcode case-sensitively, and the result is still capped at 30.
            if (productSearch.isBlank()) return products.take(30)
            return products.filter {
                it.name.contains(productSearch, ignoreCase = true) ||
                    it.sku?.contains(productSearch, ignoreCase = true) == true ||
                    it.barcode?.contains(productSearch) == true
            }.take(30)
        }
}
