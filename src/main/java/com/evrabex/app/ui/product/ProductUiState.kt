/*
 * Holds one snapshot of the product screen state: search and refresh flags, category loading,
 * status messages and the product form, whose prices, tax rate and minimum stock stay unparsed
 * text starting at "", "0" or "0".
 */
package com.evrabex.app.ui.product

import com.evrabex.app.domain.model.Category

/**
 * As a data class, its copy changes chosen fields and keeps every other field's value.
 */
data class ProductUiState(
    val searchQuery: String = "",
    val isRefreshing: Boolean = false,
    val isLoadingCategories: Boolean = false,
    val isAddProductDialogVisible: Boolean = false,
    val editingProductId: String? = null,
    val isSavingProduct: Boolean = false,
    val errorMessage: String? = null,
    val successMessage: String? = null,
    val categories: List<Category> = emptyList(),
    val newProductName: String = "",
    val newProductSku: String = "",
    val newProductBarcode: String = "",
    val newProductBrand: String = "",
    val newProductUnit: String = "pcs",
    val newProductPurchasePrice: String = "",
    val newProductSellingPrice: String = "",
    val newProductTaxRate: String = "0",
    val newProductMinStock: String = "0",
    val newProductStatus: String = "ACTIVE",
    val selectedCategoryId: String? = null,
)
