/*
 * Keeps the product screen's state in one flow: search text, categories, refresh and error flags,
 * and a draft of the add/edit product form. The product list is derived from that flow by
 * switching to the repository's product stream for the active organization and the current query.
 * Creating the view model starts a network refresh and a category collector. The dialog methods
 * fill the draft, field changes patch it, and saving validates it, calls create or update, then
 * closes the dialog and refreshes quietly. The nested factory builds it from its two dependencies.
 */
package com.evrabex.app.ui.product

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.evrabex.app.data.local.SecureStorage
import com.evrabex.app.domain.model.Product
import com.evrabex.app.domain.repository.MasterDataRepository
import java.math.BigDecimal
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Both dependencies are also read on every state change, through getActiveOrgId, so the
 * organization is looked up again each time rather than cached.
 */
class ProductViewModel(
    private val masterDataRepository: MasterDataRepository,
    private val secureStorage: SecureStorage
) : ViewModel() {

    private val _uiState = MutableStateFlow(ProductUiState())
    val uiState: StateFlow<ProductUiState> = _uiState.asStateFlow()

    /**
     * flatMapLatest runs on every distinct state value, not only on query changes, so editing a
     * form field also cancels and restarts the product stream. WhileSubscribed(5000) keeps the
     * upstream alive for five seconds after the last collector leaves.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val products: StateFlow<List<Product>> = _uiState
        .flatMapLatest { state ->
            val orgId = getActiveOrgId()
            // Without an active organization the list is empty and the repository is never
            // queried.
            if (orgId.isBlank()) {
                flowOf(emptyList())
            } else {
                masterDataRepository.observeProducts(orgId, state.searchQuery)
            }
        }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )

    private fun getActiveOrgId(): String {
        // A missing organization id becomes an empty string, so every caller only needs an isBlank
        // check.
        return secureStorage.getActiveOrganizationId() ?: ""
    }

    /**
     * This block must stay below the _uiState declaration, because property initializers and init
     * blocks run in order and both calls update _uiState.
     */
    init {
        refresh()
        loadCategories()
    }

    fun onSearchQueryChanged(newQuery: String) {
        _uiState.update { it.copy(searchQuery = newQuery) }
    }

    fun loadCategories() {
        val orgId = getActiveOrgId()
        if (orgId.isBlank()) return
        // The loading flag is cleared only when the repository flow first emits, and this
        // collector keeps running for as long as that flow keeps emitting.
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingCategories = true) }
            masterDataRepository.observeCategories(orgId).collect { categories ->
                _uiState.update { it.copy(categories = categories, isLoadingCategories = false) }
            }
        }
    }

    /**
     * A background refresh skips the spinner and drops any error, so failures are silent.
     * Foreground refreshes clear the old error first.
     */
    fun refresh(isBackground: Boolean = false) {
        val orgId = getActiveOrgId()
        if (orgId.isBlank()) return

        viewModelScope.launch {
            if (!isBackground) {
                _uiState.update { it.copy(isRefreshing = true, errorMessage = null) }
            }

            val result = masterDataRepository.refreshProducts(orgId)
            if (result.isFailure) {
                if (!isBackground) {
                    _uiState.update { 
                        it.copy(errorMessage = result.exceptionOrNull()?.localizedMessage ?: "Failed to refresh products") 
                    }
                }
            }

            // The spinner is reset after both success and failure, because this check sits outside
            // the failure branch.
            if (!isBackground) {
                _uiState.update { it.copy(isRefreshing = false) }
            }
        }
    }

    fun showAddProductDialog(initialBarcode: String? = null) {
        // Example: " 4006381333931 " is trimmed to "4006381333931", and takeLast(6) gives
        // "333931", so the SKU becomes "SKU-333931". A barcode shorter than six characters, such
        // as "ab1", is used whole and gives "SKU-AB1".
        val cleanBarcode = initialBarcode?.trim() ?: ""
        val initialSku = if (cleanBarcode.isNotEmpty()) {
            "SKU-${cleanBarcode.takeLast(6).uppercase()}"
        } else {
            ""
        }
        _uiState.update { 
            it.copy(
                isAddProductDialogVisible = true,
                editingProductId = null,
                errorMessage = null,
                successMessage = null,
                newProductName = "",
                newProductSku = initialSku,
                newProductBarcode = cleanBarcode,
                newProductBrand = "",
                newProductUnit = "pcs",
                newProductPurchasePrice = "",
                newProductSellingPrice = "",
                newProductTaxRate = "0",
                newProductMinStock = "0",
                newProductStatus = "ACTIVE",
                selectedCategoryId = null
            )
        }
    }

    /**
     * Example: 12.50 gives "12.5", and 1.0E7 gives "10000000" instead of scientific notation. 0.0
     * gives "0".
     */
    private fun Double.formatNumber(): String {
        return BigDecimal.valueOf(this).stripTrailingZeros().toPlainString()
    }

    /**
     * Prices of exactly 0.0 open as empty fields, but the tax rate is always shown, so 0 tax
     * appears as "0". An empty price is saved as 0.0 again.
     */
    fun showEditProductDialog(product: Product) {
        _uiState.update { 
            it.copy(
                isAddProductDialogVisible = true,
                editingProductId = product.id,
                errorMessage = null,
                successMessage = null,
                newProductName = product.name,
                newProductSku = product.sku ?: "",
                newProductBarcode = product.barcode ?: "",
                newProductBrand = product.brand ?: "",
                newProductUnit = product.unit.ifBlank { "pcs" },
                newProductPurchasePrice = if (product.purchasePrice == 0.0) "" else product.purchasePrice.formatNumber(),
                newProductSellingPrice = if (product.sellingPrice == 0.0) "" else product.sellingPrice.formatNumber(),
                newProductTaxRate = product.taxRate.formatNumber(),
                newProductMinStock = product.minStock.toString(),
                newProductStatus = product.status.ifBlank { "ACTIVE" },
                selectedCategoryId = product.categoryId
            )
        }
    }

    /**
     * The draft fields are kept on dismiss. Both show methods overwrite them before the dialog
     * opens again.
     */
    fun dismissAddProductDialog() {
        _uiState.update { it.copy(isAddProductDialogVisible = false, editingProductId = null) }
    }

    /**
     * A null argument leaves that field unchanged, so one call can update any subset of fields. An
     * empty string is how a text field gets cleared.
     */
    fun onProductFieldChanged(
        name: String? = null,
        sku: String? = null,
        barcode: String? = null,
        brand: String? = null,
        unit: String? = null,
        purchasePrice: String? = null,
        sellingPrice: String? = null,
        taxRate: String? = null,
        minStock: String? = null,
        status: String? = null,
        categoryId: String? = null
    ) {
        _uiState.update { state ->
            state.copy(
                newProductName = name ?: state.newProductName,
                newProductSku = sku ?: state.newProductSku,
                newProductBarcode = barcode ?: state.newProductBarcode,
                newProductBrand = brand ?: state.newProductBrand,
                newProductUnit = unit ?: state.newProductUnit,
                newProductPurchasePrice = purchasePrice ?: state.newProductPurchasePrice,
                newProductSellingPrice = sellingPrice ?: state.newProductSellingPrice,
                newProductTaxRate = taxRate ?: state.newProductTaxRate,
                newProductMinStock = minStock ?: state.newProductMinStock,
                newProductStatus = status ?: state.newProductStatus,
                // "__CLEAR__" removes the selected category; null keeps the current one
                selectedCategoryId = if (categoryId == "__CLEAR__") null else categoryId ?: state.selectedCategoryId
            )
        }
    }

    fun saveProduct() {
        val state = _uiState.value
        // This stops a second save while the first request is still running.
        if (state.isSavingProduct) return
        
        if (state.newProductName.isBlank()) {
            _uiState.update { it.copy(errorMessage = "Product name is required.") }
            return
        }

        val orgId = getActiveOrgId()
        if (orgId.isBlank()) {
            _uiState.update { it.copy(errorMessage = "No active organization.") }
            return
        }

        val purchasePrice = state.newProductPurchasePrice.toDoubleOrNull() ?: 0.0
        val sellingPrice = state.newProductSellingPrice.toDoubleOrNull() ?: 0.0
        val taxRate = state.newProductTaxRate.toDoubleOrNull() ?: 0.0
        val minStock = state.newProductMinStock.toIntOrNull() ?: 0
        // The request and its message use this snapshot, so edits made while the save is running
        // are not sent.
        val editingId = state.editingProductId

        // The flag is set before launching, so a second tap on save sees it straight away.
        _uiState.update { it.copy(isSavingProduct = true, errorMessage = null) }

        viewModelScope.launch {
            // Blank optional strings are sent as null, and a blank unit falls back to "pcs". The
            // same mapping is used for update and create.
            val result = if (editingId != null) {
                masterDataRepository.updateProduct(
                    organizationId = orgId,
                    productId = editingId,
                    name = state.newProductName.trim(),
                    categoryId = state.selectedCategoryId?.takeIf { it.isNotBlank() },
                    sku = state.newProductSku.trim().takeIf { it.isNotBlank() },
                    barcode = state.newProductBarcode.trim().takeIf { it.isNotBlank() },
                    brand = state.newProductBrand.trim().takeIf { it.isNotBlank() },
                    unit = state.newProductUnit.trim().ifBlank { "pcs" },
                    purchasePrice = purchasePrice,
                    sellingPrice = sellingPrice,
                    taxRate = taxRate,
                    minStock = minStock,
                    status = state.newProductStatus
                )
            } else {
                masterDataRepository.createProduct(
                    organizationId = orgId,
                    name = state.newProductName.trim(),
                    categoryId = state.selectedCategoryId?.takeIf { it.isNotBlank() },
                    sku = state.newProductSku.trim().takeIf { it.isNotBlank() },
                    barcode = state.newProductBarcode.trim().takeIf { it.isNotBlank() },
                    brand = state.newProductBrand.trim().takeIf { it.isNotBlank() },
                    unit = state.newProductUnit.trim().ifBlank { "pcs" },
                    purchasePrice = purchasePrice,
                    sellingPrice = sellingPrice,
                    taxRate = taxRate,
                    minStock = minStock,
                    status = state.newProductStatus
                )
            }

            result.onSuccess { product ->
                val msg = if (editingId != null) "Product \"${product.name}\" updated successfully!" else "Product \"${product.name}\" created successfully!"
                _uiState.update { 
                    it.copy(
                        isSavingProduct = false,
                        isAddProductDialogVisible = false,
                        editingProductId = null,
                        successMessage = msg
                    )
                }
                // The background refresh shows no spinner and no error, so the success message
                // stays visible.
                refresh(isBackground = true)
            }.onFailure { err ->
                _uiState.update { 
                    // The dialog stays open with the user's input, so they can correct it and save
                    // again.
                    it.copy(
                        isSavingProduct = false,
                        errorMessage = err.localizedMessage ?: if (editingId != null) "Failed to update product" else "Failed to create product"
                    )
                }
            }
        }
    }

    /**
     * The UI calls this after showing the message, so the message is not shown again on the next
     * state emission.
     */
    fun clearSuccessMessage() {
        _uiState.update { it.copy(successMessage = null) }
    }

    /**
     * Clears errors from any source: validation, refresh or save.
     */
    fun clearErrorMessage() {
        _uiState.update { it.copy(errorMessage = null) }
    }

    class Factory(
        private val masterDataRepository: MasterDataRepository,
        private val secureStorage: SecureStorage
    ) : ViewModelProvider.Factory {
        /**
         * create ignores modelClass and always returns a new ProductViewModel, cast to the
         * requested type.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return ProductViewModel(masterDataRepository, secureStorage) as T
        }
    }
}
