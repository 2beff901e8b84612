/*
 * Holds the state for a purchase list and its create-purchase dialog in one StateFlow, and changes
 * it only through copy-on-update. Construction loads the purchase list, branches, suppliers and a
 * live product list for the active organization. Opening the dialog resets the draft and issues a
 * new idempotency key. The key is rotated only after a successful submit, so a failed submit that
 * is retried sends the same key. Without an active organization id, loading and submitting return
 * silently and leave the state unchanged.
 */
package com.evrabex.app.ui.purchase

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.evrabex.app.data.local.SecureStorage
import com.evrabex.app.domain.model.Product
import com.evrabex.app.domain.model.PurchaseItemLine
import com.evrabex.app.domain.repository.FinanceRepository
import com.evrabex.app.domain.repository.MasterDataRepository
import com.evrabex.app.domain.repository.SalesRepository
import java.math.BigDecimal
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PurchaseViewModel(
    private val financeRepository: FinanceRepository,
    private val masterDataRepository: MasterDataRepository,
    private val salesRepository: SalesRepository,
    private val secureStorage: SecureStorage
) : ViewModel() {

    /**
     * Single source of truth for the screen; every change goes through update so that changes from
     * concurrent coroutines are applied atomically.
     */
    private val _uiState = MutableStateFlow(PurchaseUiState())
    val uiState: StateFlow<PurchaseUiState> = _uiState.asStateFlow()

    init {
        loadPurchases()
        loadMetadata()
    }

    fun loadMetadata() {
        val orgId = secureStorage.getActiveOrganizationId() ?: return
        
        // Fetch branches, then suppliers
        viewModelScope.launch {
            val branchesResult = salesRepository.getBranches(orgId)
            if (branchesResult.isSuccess) {
                val branches = branchesResult.getOrThrow()
                // Prefers the branch flagged default, else the first one, else null. For example,
                // [A, B(default)] selects B, and an empty list selects null, which later blocks
                // submit with the branch error. Each call to loadMetadata overwrites any branch
                // the user picked.
                _uiState.update { 
                    it.copy(
                        branches = branches,
                        selectedBranchId = branches.find { b -> b.isDefault }?.id ?: branches.firstOrNull()?.id
                    )
                }
            }

            // Runs only after the branch request returns; a failed result here or above leaves the
            // old lists and sets no error message.
            val suppliersResult = financeRepository.getSuppliers(orgId)
            if (suppliersResult.isSuccess) {
                _uiState.update { it.copy(suppliers = suppliersResult.getOrThrow()) }
            }
        }
        
        // Observe the product list
        viewModelScope.launch {
            // Collection lasts until viewModelScope is cancelled, and each call to loadMetadata
            // starts another collector.
            masterDataRepository.observeProducts(orgId).collect { productsList ->
                _uiState.update { it.copy(availableProducts = productsList) }
            }
        }
    }

    fun loadPurchases() {
        val orgId = secureStorage.getActiveOrganizationId() ?: return
        // Set before launching so the loading state and a cleared error appear immediately.
        _uiState.update { it.copy(isLoading = true, errorMessage = null) }
        viewModelScope.launch {
            val result = financeRepository.getPurchases(orgId)
            if (result.isSuccess) {
                _uiState.update { it.copy(isLoading = false, purchases = result.getOrThrow()) }
            } else {
                _uiState.update { it.copy(isLoading = false, errorMessage = result.exceptionOrNull()?.message ?: "Failed to load purchases") }
            }
        }
    }

    fun showCreatePurchaseDialog() {
        // Keeps the selected branch and supplier but clears draft lines, amounts and messages, and
        // the new key marks a fresh purchase attempt.
        _uiState.update { 
            it.copy(
                showCreateDialog = true, 
                errorMessage = null, 
                successMessage = null,
                draftItems = emptyList(),
                purchaseDiscount = "0",
                purchaseTax = "0",
                purchaseFreight = "0",
                purchaseNote = "",
                activeIdempotencyKey = UUID.randomUUID().toString()
            ) 
        }
    }

    fun dismissCreatePurchaseDialog() {
        // Dismissing keeps the draft and key; reopening through showCreatePurchaseDialog discards
        // both.
        _uiState.update { it.copy(showCreateDialog = false) }
    }

    fun onBranchSelected(branchId: String) { _uiState.update { it.copy(selectedBranchId = branchId) } }
    fun onSupplierSelected(supplierId: String?) { _uiState.update { it.copy(selectedSupplierId = supplierId) } }

    fun addProductItem(product: Product, quantity: Double, unitCost: Double) {
        // BigDecimal.valueOf goes through the double's string form, so 0.1 becomes exactly 0.1
        // rather than its binary expansion.
        val newItem = PurchaseItemLine(
            productId = product.id,
            productName = product.name,
            quantity = BigDecimal.valueOf(quantity),
            unitCost = BigDecimal.valueOf(unitCost)
        )
        // At most one line per product: adding X with quantity 2 and then X with quantity 5 leaves
        // one line with 5 in X's original position, not 7.
        _uiState.update { state ->
            val existingIndex = state.draftItems.indexOfFirst { it.productId == product.id }
            val updated = if (existingIndex >= 0) {
                state.draftItems.toMutableList().apply { this[existingIndex] = newItem }
            } else {
                state.draftItems + newItem
            }
            state.copy(draftItems = updated)
        }
    }

    fun removeProductItem(productId: String) {
        // Removes every line for that product and does nothing if none matches.
        _uiState.update { state ->
            state.copy(draftItems = state.draftItems.filterNot { it.productId == productId })
        }
    }

    /**
     * Raw text is stored unvalidated and parsed only in submitPurchase.
     */
    fun onDiscountChanged(disc: String) { _uiState.update { it.copy(purchaseDiscount = disc) } }
    fun onTaxChanged(tax: String) { _uiState.update { it.copy(purchaseTax = tax) } }
    fun onFreightChanged(freight: String) { _uiState.update { it.copy(purchaseFreight = freight) } }
    fun onNoteChanged(note: String) { _uiState.update { it.copy(purchaseNote = note) } }

    fun submitPurchase() {
        // Snapshot of the draft; edits made after this point are not part of the request.
        val currentState = _uiState.value
        // Guard against double submission; the flag is set before the launch and cleared on both
        // outcomes.
        if (currentState.isSubmittingPurchase) return
        val orgId = secureStorage.getActiveOrganizationId() ?: return
        // The branch is checked before items, so with neither present only the branch error shows.
        val branchId = currentState.selectedBranchId ?: run {
            _uiState.update { it.copy(errorMessage = "Please select a destination branch.") }
            return
        }

        if (currentState.draftItems.isEmpty()) {
            _uiState.update { it.copy(errorMessage = "Please add at least one product item.") }
            return
        }

        _uiState.update { it.copy(isSubmittingPurchase = true, errorMessage = null) }

        viewModelScope.launch {
            // Blank or unreadable fields count as zero, as in the total shown. BigDecimal parses the
            // trimmed text exactly, so "12.50" stays 12.50.
            val disc = currentState.purchaseDiscount.trim().toBigDecimalOrNull() ?: BigDecimal.ZERO
            val tax = currentState.purchaseTax.trim().toBigDecimalOrNull() ?: BigDecimal.ZERO
            val freight = currentState.purchaseFreight.trim().toBigDecimalOrNull() ?: BigDecimal.ZERO
            // A blank or whitespace-only note is sent as null.
            val note = currentState.purchaseNote.ifBlank { null }

            val result = financeRepository.createPurchase(
                organizationId = orgId,
                branchId = branchId,
                supplierId = currentState.selectedSupplierId,
                items = currentState.draftItems,
                discount = disc,
                tax = tax,
                freight = freight,
                note = note,
                idempotencyKey = currentState.activeIdempotencyKey
            )

            if (result.isSuccess) {
                val purchase = result.getOrThrow()
                _uiState.update { 
                    it.copy(
                        isSubmittingPurchase = false, 
                        showCreateDialog = false, 
                        successMessage = "Purchase created successfully: ${purchase.purchaseNumber}",
                        activeIdempotencyKey = UUID.randomUUID().toString()
                    ) 
                }
                // Reloads the list so the new purchase appears; this sets isLoading again while it
                // runs.
                loadPurchases()
                // Refresh the product list
                masterDataRepository.refreshProducts(orgId)
            } else {
                // The dialog, draft and key stay as they were so the user can retry.
                _uiState.update { it.copy(isSubmittingPurchase = false, errorMessage = result.exceptionOrNull()?.message ?: "Failed to submit purchase") }
            }
        }
    }

    /**
     * Holds the four dependencies and passes them to each PurchaseViewModel it creates.
     */
    class Factory(
        private val financeRepository: FinanceRepository,
        private val masterDataRepository: MasterDataRepository,
        private val salesRepository: SalesRepository,
        private val secureStorage: SecureStorage
    ) : ViewModelProvider.Factory {
        /**
         * create ignores modelClass and always builds a PurchaseViewModel, so the cast is
         * unchecked.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return PurchaseViewModel(financeRepository, masterDataRepository, salesRepository, secureStorage) as T
        }
    }
}
