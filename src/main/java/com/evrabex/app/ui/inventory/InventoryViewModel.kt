/*
 * Holds the inventory screen's state and loads it from the master-data and sales repositories for
 * the organization stored in secure storage. Branches, products, categories and movements load on
 * creation, and a branch load or each product emission triggers a fresh inventory query. That
 * query merges ledger rows with the product list into one row per product and derives the stock
 * counters. Filter, sort, tab and view setters only change state, while search and branch changes
 * re-query. Stock adjustments resolve a branch, write through the repository, then reload
 * inventory and movements.
 */
package com.evrabex.app.ui.inventory

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.evrabex.app.data.local.SecureStorage
import com.evrabex.app.domain.model.Branch
import com.evrabex.app.domain.model.InventoryItem
import com.evrabex.app.domain.repository.MasterDataRepository
import com.evrabex.app.domain.repository.SalesRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class InventoryViewModel(
    private val masterDataRepository: MasterDataRepository,
    private val salesRepository: SalesRepository,
    private val secureStorage: SecureStorage
) : ViewModel() {

    /**
     * The single mutable source of screen state; every change goes through update so concurrent
     * coroutines don't overwrite each other's fields.
     */
    private val _uiState = MutableStateFlow(InventoryUiState())
    val uiState: StateFlow<InventoryUiState> = _uiState.asStateFlow()

    /**
     * Holds the running inventory query so a newer call can cancel it, leaving at most one query
     * writing items at a time.
     */
    private var inventoryJob: Job? = null

    /**
     * The four loads run concurrently. Inventory first loads only once branches succeed or
     * products emit, so the selected branch may still be unset for an early products-triggered
     * query.
     */
    init {
        loadBranches()
        loadAllProducts()
        loadCategories()
        loadMovements()
    }

    fun loadBranches() {
        // With no active organization, nothing loads and state stays at its defaults.
        val orgId = secureStorage.getActiveOrganizationId() ?: return
        viewModelScope.launch {
            salesRepository.getBranches(orgId).onSuccess { branches ->
                if (branches.isNotEmpty()) {
                    _uiState.update { current ->
                        val defaultBranch = current.selectedBranch ?: branches.find { it.isDefault } ?: branches.firstOrNull()
                        current.copy(branches = branches, selectedBranch = defaultBranch, selectedBranchName = defaultBranch?.name ?: "Main Branch")
                    }
                    // Re-queries so the inventory matches the branch just chosen; an empty branch
                    // list leaves state and inventory untouched.
                    loadInventory()
                }
            }
        }
    }

    fun selectBranch(branch: Branch) {
        _uiState.update { it.copy(selectedBranch = branch, selectedBranchName = branch.name) }
        loadInventory()
    }

    fun loadAllProducts() {
        val orgId = secureStorage.getActiveOrganizationId() ?: return
        viewModelScope.launch {
            // This collect stays active for the flow's lifetime. Each new product list is stored
            // first and then triggers a reload, because the merge reads allProducts from state.
            masterDataRepository.observeProducts(orgId).collect { prods ->
                _uiState.update { it.copy(allProducts = prods) }
                loadInventory()
            }
        }
    }

    fun loadCategories() {
        val orgId = secureStorage.getActiveOrganizationId() ?: return
        viewModelScope.launch {
            masterDataRepository.observeCategories(orgId).collect { cats ->
                _uiState.update { it.copy(categories = cats) }
            }
        }
    }

    fun loadInventory() {
        val orgId = secureStorage.getActiveOrganizationId() ?: return
        // Cancelling first means rapid triggers such as typing only let the latest query write its
        // result.
        inventoryJob?.cancel()
        inventoryJob = viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            // Falls back to the first known branch when none is selected yet; a null id is passed
            // when no branches are loaded.
            val currentBranch = _uiState.value.selectedBranch ?: _uiState.value.branches.firstOrNull()
            // A blank search is sent as null instead of an empty filter.
            val res = masterDataRepository.getInventory(orgId, _uiState.value.searchQuery.ifBlank { null }, currentBranch?.id)
            res.onSuccess { itemsFromLedger ->
                val allProds = _uiState.value.allProducts
                // If the ledger returns two rows for one product, associateBy keeps the last.
                val ledgerMap = itemsFromLedger.associateBy { it.productId }
                // An empty id marks "no branch known" for rows that need a fallback.
                val fallbackBranchId = currentBranch?.id ?: ""
                val fallbackBranchName = currentBranch?.name ?: _uiState.value.selectedBranchName

                // Produces exactly one row per known product. Ledger rows whose product is not in
                // allProducts are dropped, unless the product list is empty.
                val mergedItems = allProds.map { prod ->
                    val existing = ledgerMap[prod.id]
                    if (existing != null) {
                        existing.copy(
                            barcode = existing.barcode ?: prod.barcode,
                            productName = prod.name, // always use the latest local product name
                            sku = prod.sku ?: existing.sku,
                            branchId = if (existing.branchId.isNotBlank() && existing.branchId != "main") existing.branchId else fallbackBranchId,
                            branchName = existing.branchName ?: fallbackBranchName,
                            sellingPrice = if (existing.sellingPrice > 0.0) existing.sellingPrice else prod.sellingPrice,
                            categoryName = existing.categoryName ?: prod.categoryName
                        )
                    } else {
                        // Placeholder for a product with no ledger row: zero quantity, id "inv-"
                        // plus the product id. A missing sku becomes, for id "ab12cd34",
                        // "SKU-AB12CD".
                        InventoryItem(
                            id = "inv-${prod.id}",
                            productId = prod.id,
                            productName = prod.name,
                            sku = prod.sku ?: "SKU-${prod.id.take(6).uppercase()}",
                            barcode = prod.barcode,
                            branchId = fallbackBranchId,
                            branchName = fallbackBranchName,
                            quantity = 0.0,
                            unit = prod.unit.ifBlank { "pcs" },
                            minStock = prod.minStock.coerceAtLeast(5),
                            sellingPrice = prod.sellingPrice,
                            categoryName = prod.categoryName
                        )
                    }
                }.ifEmpty {
                    // With no products loaded yet, the raw ledger rows are shown unchanged.
                    itemsFromLedger
                }

                val totalProds = mergedItems.size
                val totalUnits = mergedItems.sumOf { it.quantity }
                _uiState.update { it.copy(
                    isLoading = false,
                    items = mergedItems,
                    totalProductCount = totalProds,
                    inStockCount = mergedItems.count { it.quantity > it.minStock },
                    lowStockCount = mergedItems.count { it.quantity > 0.0 && it.quantity <= it.minStock },
                    outOfStockCount = mergedItems.count { it.quantity <= 0.0 },
                    totalStockQuantity = totalUnits
                ) }
            }
            // On failure the previous items and counters stay; only loading ends and the message
            // is set.
            res.onFailure { err ->
                _uiState.update { it.copy(isLoading = false, errorMessage = err.message) }
            }
        }
    }

    fun loadMovements() {
        val orgId = secureStorage.getActiveOrganizationId() ?: return
        viewModelScope.launch {
            // A failure here writes the same errorMessage field the inventory query uses, so
            // either can replace the other.
            masterDataRepository.getInventoryMovements(orgId).onSuccess { mvList ->
                _uiState.update { it.copy(movements = mvList) }
            }.onFailure { err ->
                _uiState.update { it.copy(errorMessage = err.message) }
            }
        }
    }

    /**
     * Stores the choice only; no query is rerun.
     */
    fun selectCategory(category: String?) {
        _uiState.update { it.copy(selectedCategory = category) }
    }

    fun setStockFilter(filter: StockFilter) {
        _uiState.update { it.copy(stockFilter = filter) }
    }

    /**
     * The sort key is stored as given, with no check against known values.
     */
    fun setSort(sort: String) {
        _uiState.update { it.copy(selectedSort = sort) }
    }

    fun selectTab(tab: InventoryTab) {
        _uiState.update { it.copy(selectedTab = tab) }
    }

    fun toggleViewMode() {
        _uiState.update { it.copy(isGridView = !it.isGridView) }
    }

    /**
     * Each keystroke stores the text and restarts the query; the earlier one is cancelled.
     */
    fun onSearchChange(query: String) {
        _uiState.update { it.copy(searchQuery = query) }
        loadInventory()
    }

    /**
     * Clears old messages and raises isAdjusting before resolving the branch, so the flag is
     * lowered on every exit path below.
     */
    fun adjustStock(productId: String, branchId: String?, quantity: Double, reason: String?) {
        val orgId = secureStorage.getActiveOrganizationId() ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(isAdjusting = true, errorMessage = null, successMessage = null) }

            // Resolve a valid branch ID dynamically
            var resolvedId = if (!branchId.isNullOrBlank() && branchId != "main") {
                branchId
            } else {
                _uiState.value.selectedBranch?.id ?: _uiState.value.branches.firstOrNull()?.id ?: ""
            }

            // Only when state holds no branches are they fetched fresh; a failed fetch counts as
            // none found.
            if (resolvedId.isBlank()) {
                val branches = salesRepository.getBranches(orgId).getOrNull()
                val fallbackBranch = branches?.find { it.isDefault } ?: branches?.firstOrNull()
                if (fallbackBranch == null) {
                    // Gives up with a fixed error message and never calls the repository.
                    _uiState.update { it.copy(isAdjusting = false, errorMessage = "শাখা পাওয়া যায়নি, দয়া করে পুনরায় চেষ্টা করুন") }
                    return@launch
                }
                resolvedId = fallbackBranch.id
                // Stores the fetched branches and selection so later calls resolve without
                // fetching again.
                _uiState.update { it.copy(branches = branches.orEmpty(), selectedBranch = fallbackBranch) }
            }

            val res = masterDataRepository.adjustInventory(orgId, productId, resolvedId, quantity, reason)
            res.onSuccess {
                _uiState.update { it.copy(isAdjusting = false, successMessage = "স্টক সফলভাবে আপডেট করা হয়েছে") }
                // Both reloads run only after success so the list and movement history show the
                // new quantity.
                loadInventory()
                loadMovements()
            }
            // Uses the repository's message when present, else a fixed one.
            res.onFailure { err ->
                _uiState.update { it.copy(isAdjusting = false, errorMessage = err.message ?: "স্টক আপডেট করতে ব্যর্থ হয়েছে") }
            }
        }
    }

    /**
     * Follows the same branch resolution and message handling as adjustStock, but records incoming
     * stock through stockIn.
     */
    fun stockIn(productId: String, branchId: String?, quantity: Double, note: String?) {
        val orgId = secureStorage.getActiveOrganizationId() ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(isAdjusting = true, errorMessage = null, successMessage = null) }

            // Resolve a valid branch ID dynamically
            var resolvedId = if (!branchId.isNullOrBlank() && branchId != "main") {
                branchId
            } else {
                _uiState.value.selectedBranch?.id ?: _uiState.value.branches.firstOrNull()?.id ?: ""
            }

            // Same fresh-fetch fallback as adjustStock when no branch id could be resolved from
            // input or state.
            if (resolvedId.isBlank()) {
                val branches = salesRepository.getBranches(orgId).getOrNull()
                val fallbackBranch = branches?.find { it.isDefault } ?: branches?.firstOrNull()
                if (fallbackBranch == null) {
                    _uiState.update { it.copy(isAdjusting = false, errorMessage = "শাখা পাওয়া যায়নি, দয়া করে পুনরায় চেষ্টা করুন") }
                    return@launch
                }
                resolvedId = fallbackBranch.id
                _uiState.update { it.copy(branches = branches.orEmpty(), selectedBranch = fallbackBranch) }
            }

            val res = masterDataRepository.stockIn(orgId, productId, resolvedId, quantity, note)
            res.onSuccess {
                _uiState.update { it.copy(isAdjusting = false, successMessage = "স্টক সফলভাবে যোগ করা হয়েছে") }
                // Refreshes items and movements so the added stock appears in both.
                loadInventory()
                loadMovements()
            }
            res.onFailure { err ->
                _uiState.update { it.copy(isAdjusting = false, errorMessage = err.message ?: "স্টক যোগ করতে ব্যর্থ হয়েছে") }
            }
        }
    }

    /**
     * Clears both messages together, regardless of which one is showing.
     */
    fun clearMessages() {
        _uiState.update { it.copy(errorMessage = null, successMessage = null) }
    }

    /**
     * Supplies the three dependencies, since the ViewModel has no no-argument constructor.
     */
    class Factory(
        private val masterDataRepository: MasterDataRepository,
        private val salesRepository: SalesRepository,
        private val secureStorage: SecureStorage
    ) : ViewModelProvider.Factory {
        /**
         * The cast is unchecked; an InventoryViewModel is returned whatever modelClass is
         * requested.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return InventoryViewModel(masterDataRepository, salesRepository, secureStorage) as T
        }
    }
}
