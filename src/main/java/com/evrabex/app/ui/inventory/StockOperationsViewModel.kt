/*
 * Holds the form state for posting stock transfers between branches and stock-outs from one
 * branch, and sends them through the repositories. On creation it loads branches once and keeps
 * collecting the product list for the active organization. UI events change the single state flow,
 * and addLine builds a line table that merges quantities per product. submit checks a snapshot of
 * that state, then posts a transfer as one call or a stock-out line by line. Each request keeps an
 * idempotency key in pendingKeys until it succeeds, so a retry of the same request reuses its key.
 */
package com.evrabex.app.ui.inventory

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.evrabex.app.data.local.SecureStorage
import com.evrabex.app.domain.repository.MasterDataRepository
import com.evrabex.app.domain.repository.OperationsRepository
import com.evrabex.app.domain.repository.SalesRepository
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class StockOperationsViewModel(
    private val operationsRepository: OperationsRepository,
    private val masterDataRepository: MasterDataRepository,
    private val salesRepository: SalesRepository,
    private val secureStorage: SecureStorage,
    /** Supplies a fresh idempotency key for each new posted request. */
    private val newIdempotencyKey: () -> String = { UUID.randomUUID().toString() },
) : ViewModel() {

    private val _uiState = MutableStateFlow(StockOperationsUiState())
    val uiState: StateFlow<StockOperationsUiState> = _uiState.asStateFlow()

    // Keys of unconfirmed requests, reused while the same request is sent again.
    private val pendingKeys = mutableMapOf<List<Any?>, String>()

    // If no organization is active, nothing loads, and the branch and product lists stay empty.
    init {
        secureStorage.getActiveOrganizationId()?.let { orgId ->
            viewModelScope.launch {
                salesRepository.getBranches(orgId)
                    .onSuccess { branches ->
                        // From defaults to the default branch, else the first one.
                        val default = branches.firstOrNull { it.isDefault } ?: branches.firstOrNull()
                        _uiState.update {
                            // Keeps a source branch the user already picked before the branches
                            // arrived, and fills the default only when none is set.
                            it.copy(branches = branches, fromBranchId = it.fromBranchId ?: default?.id)
                        }
                    }
                    .onFailure { e -> _uiState.update { it.copy(errorMessage = e.message) } }
            }
            viewModelScope.launch {
                // Collection lasts as long as viewModelScope, and each emission replaces the whole
                // product list.
                masterDataRepository.observeProducts(orgId).collect { products ->
                    _uiState.update { it.copy(products = products) }
                }
            }
        }
    }

    // Switching mode drops every line, so lines built for one mode are never posted by the other.
    fun selectMode(mode: StockOperationMode) =
        _uiState.update { it.copy(mode = mode, lines = emptyList(), errorMessage = null) }

    fun selectFromBranch(id: String) = _uiState.update { it.copy(fromBranchId = id) }
    fun selectToBranch(id: String) = _uiState.update { it.copy(toBranchId = id) }
    fun onProductSearch(text: String) = _uiState.update { it.copy(productSearch = text) }
    fun selectProduct(id: String) = _uiState.update { it.copy(selectedProductId = id, errorMessage = null) }
    fun onQuantityChange(text: String) = _uiState.update { it.copy(quantityText = text, errorMessage = null) }
    fun onNoteChange(text: String) = _uiState.update { it.copy(note = text) }

    /** Adds the selected product + quantity as a line, merging into an existing line for that product. */
    fun addLine() {
        val s = _uiState.value
        val product = s.products.firstOrNull { it.id == s.selectedProductId }
        if (product == null) {
            _uiState.update { it.copy(errorMessage = "আগে একটি পণ্য বেছে নিন") }; return
        }
        // For example, " 2.5 " parses to 2.5, while "abc" gives null and "0" fails the positive
        // check, and both set an error.
        val qty = s.quantityText.trim().toDoubleOrNull()
        if (qty == null || qty <= 0.0) {
            _uiState.update { it.copy(errorMessage = "সঠিক পরিমাণ লিখুন") }; return
        }
        val existing = s.lines.firstOrNull { it.productId == product.id }
        val next = if (existing != null) {
            // Adding 1.5 to a product that already has a 2.0 line leaves a single line of 3.5
            // instead of a second line.
            s.lines.map { if (it.productId == product.id) it.copy(quantity = it.quantity + qty) else it }
        } else {
            s.lines + StockLine(productId = product.id, productName = product.name, quantity = qty)
        }
        _uiState.update {
            // Clears the picker inputs after a line is added, so the next line starts from an
            // empty selection.
            it.copy(lines = next, selectedProductId = null, productSearch = "", quantityText = "")
        }
    }

    fun removeLine(productId: String) =
        _uiState.update { s -> s.copy(lines = s.lines.filterNot { it.productId == productId }) }

    /** Validates the form and posts it according to the active mode. */
    fun submit() {
        val s = _uiState.value
        val from = s.fromBranchId
        if (from == null) { _uiState.update { it.copy(errorMessage = "শাখা বেছে নিন") }; return }
        if (s.lines.isEmpty()) {
            _uiState.update { it.copy(errorMessage = "অন্তত একটি পণ্য যোগ করুন") }; return
        }
        if (s.mode == StockOperationMode.TRANSFER) {
            val to = s.toBranchId
            if (to == null) { _uiState.update { it.copy(errorMessage = "কোন শাখায় পাঠাবেন বেছে নিন") }; return }
            if (to == from) {
                _uiState.update { it.copy(errorMessage = "একই শাখায় ট্রান্সফার করা যায় না") }; return
            }
        }
        // The flag is raised before the coroutine starts, and every finishing path below clears it
        // again.
        _uiState.update { it.copy(isSubmitting = true, errorMessage = null) }
        viewModelScope.launch {
            // The mode, lines and note all come from the snapshot s taken at submit time, so edits
            // made while posting are not part of this request.
            val outcome = when (s.mode) {
                // TRANSFER → ONE combined call for the whole line table.
                StockOperationMode.TRANSFER -> listOf(from, s.toBranchId, s.lines, s.note).let { request ->
                    operationsRepository.transferStock(
                        fromBranchId = from,
                        toBranchId = s.toBranchId!!,
                        items = s.lines.associate { it.productId to it.quantity },
                        note = s.note,
                        idempotencyKey = pendingKeys.getOrPut(request, newIdempotencyKey),
                    ).map { Unit }.onSuccess { pendingKeys.remove(request) }
                }
                // STOCK-OUT → one stock-out per line, stop at first failure,
                // each line its own idempotency key.
                StockOperationMode.STOCK_OUT -> {
                    // Starts as success, and the earlier empty-lines check ensures the loop runs
                    // at least once.
                    var result: Result<Unit> = Result.success(Unit)
                    // Lines post one by one, and each posted line is removed from the table at
                    // once. After a failure, only the unposted lines remain, so submitting again
                    // sends just those; an unchanged failed line keeps its key.
                    for (line in s.lines) {
                        // The key follows structural equality of branch, line and note, so
                        // changing the quantity or the note of a failed line makes a new request
                        // with a new key.
                        val request = listOf(from, line, s.note)
                        result = operationsRepository.stockOut(
                            branchId = from,
                            productId = line.productId,
                            quantity = line.quantity,
                            note = s.note,
                            idempotencyKey = pendingKeys.getOrPut(request, newIdempotencyKey),
                        )
                        // Leaves the failed request in pendingKeys and skips the lines after it,
                        // which stay in the table.
                        if (result.isFailure) break
                        pendingKeys.remove(request)
                        // Remove the posted line from the table.
                        _uiState.update { st ->
                            st.copy(lines = st.lines.filterNot { it.productId == line.productId })
                        }
                    }
                    // Gives the first failure, or success once every line has posted.
                    result
                }
            }
            // The map { Unit } on the transfer result lets both branches give a Result<Unit> that
            // this block can handle the same way.
            outcome.onSuccess {
                val msg = if (s.mode == StockOperationMode.TRANSFER) {
                    "স্টক ট্রান্সফার হয়েছে"
                } else {
                    "স্টক আউট হয়েছে"
                }
                // Clears the lines for both modes, so after a transfer the table is also empty.
                _uiState.update { st -> st.copy(isSubmitting = false, message = msg, lines = emptyList(), note = "") }
                val orgId = secureStorage.getActiveOrganizationId()
                // Reloads products after a post, and the refresh result is not checked here.
                if (orgId != null) masterDataRepository.refreshProducts(orgId)
            }.onFailure { e ->
                _uiState.update { it.copy(isSubmitting = false, errorMessage = e.message) }
            }
        }
    }

    // The UI calls this after showing the success message, so the message appears only once.
    fun consumeMessage() = _uiState.update { it.copy(message = null) }

    // Builds the view model with the default random UUID key supplier.
    class Factory(
        private val operationsRepository: OperationsRepository,
        private val masterDataRepository: MasterDataRepository,
        private val salesRepository: SalesRepository,
        private val secureStorage: SecureStorage,
    ) : ViewModelProvider.Factory {
        /**
         * modelClass is not checked, so the cast holds only when the factory is asked for this
         * view model.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            StockOperationsViewModel(
                operationsRepository, masterDataRepository, salesRepository, secureStorage,
            ) as T
    }
}
