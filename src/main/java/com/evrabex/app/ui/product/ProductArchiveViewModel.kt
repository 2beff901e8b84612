/*
 * Holds the state of a screen that lists catalog items of one status and moves a chosen item to
 * the other status. Every change goes through one StateFlow. Changing the tab or the search text
 * starts a new fetch. A toggle is a two-step request then confirm, which calls the repository with
 * the tenant id from SecureStorage. Results are copied back into the same state, so the screen
 * only needs to observe uiState.
 */
package com.evrabex.app.ui.product

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.evrabex.app.data.local.SecureStorage
import com.evrabex.app.domain.model.CatalogItem
import com.evrabex.app.domain.repository.OperationsRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives the product archive/restore screen. Lists catalog items by state and
 * archives/restores them through [OperationsRepository].
 */
class ProductArchiveViewModel(
    private val operationsRepository: OperationsRepository,
    private val secureStorage: SecureStorage,
) : ViewModel() {

    /**
     * Single source of screen state; each change uses update with copy, so fields not named keep
     * their values.
     */
    private val _uiState = MutableStateFlow(ProductArchiveUiState())
    val uiState: StateFlow<ProductArchiveUiState> = _uiState.asStateFlow()

    /**
     * The fetch in flight, kept so the next load can cancel it.
     */
    private var loadJob: Job? = null

    init {
        // load() sets isLoading at once, so the first state shows loading for the ACTIVE tab
        // with empty search.
        load()
    }

    fun load() {
        // Snapshot taken before the update; tab and search come from it, and the update below
        // touches neither.
        val state = _uiState.value
        _uiState.update { it.copy(isLoading = true, errorMessage = null) }
        // Cancelling the earlier fetch stops a slower, older query from overwriting the results of
        // a newer tab or search.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            operationsRepository.getProductsByStatus(state.tab.status, state.search)
                .onSuccess { list -> _uiState.update { it.copy(isLoading = false, products = list) } }
                .onFailure { e ->
                    _uiState.update { it.copy(isLoading = false, errorMessage = e.message) }
                }
        }
    }

    fun selectTab(tab: ProductArchiveTab) {
        // Clearing products first keeps items of the old tab from showing under the new one while
        // it loads.
        _uiState.update { it.copy(tab = tab, products = emptyList()) }
        load()
    }

    fun onSearchChange(text: String) {
        _uiState.update { it.copy(search = text) }
        // Each keystroke starts a fetch; because load cancels the previous one, only the latest
        // text's result lands.
        load()
    }

    fun requestToggle(product: CatalogItem) = _uiState.update { it.copy(pendingAction = product) }
    fun dismissToggle() = _uiState.update { it.copy(pendingAction = null) }

    fun confirmToggle() {
        // With no active organization or no pending item, confirming does nothing and
        // pendingAction stays set.
        val tenantId = secureStorage.getActiveOrganizationId() ?: return
        val product = _uiState.value.pendingAction ?: return
        // The direction follows the current tab: on ACTIVE the item is archived, on any other tab
        // it is restored.
        val isArchiving = _uiState.value.tab == ProductArchiveTab.ACTIVE
        // Marks the item as busy until either outcome below resets it to null.
        _uiState.update { it.copy(workingProductId = product.id) }
        viewModelScope.launch {
            val result = if (isArchiving) {
                operationsRepository.archiveProduct(tenantId, product.id)
            } else {
                operationsRepository.restoreProduct(tenantId, product.id)
            }
            // Both outcomes clear workingProductId and pendingAction; a failure goes into message rather
            // than errorMessage, so the list stays on screen.
            result
                .onSuccess {
                    // Remove from the current list — it now belongs to the other tab.
                    _uiState.update {
                        it.copy(
                            products = it.products.filterNot { p -> p.id == product.id },
                            message = "${product.name}" + if (isArchiving) {
                                " \u0986\u09b0\u09cd\u0995\u09be\u0987\u09ad \u09b9\u09af\u09bc\u09c7\u099b\u09c7"
                            } else {
                                " \u0986\u09ac\u09be\u09b0 \u09b8\u0995\u09cd\u09b0\u09bf\u09af\u09bc \u09b9\u09af\u09bc\u09c7\u099b\u09c7"
                            },
                            workingProductId = null,
                            pendingAction = null,
                        )
                    }
                }
                .onFailure { e ->
                    _uiState.update { it.copy(message = e.message, workingProductId = null, pendingAction = null) }
                }
        }
    }

    /**
     * Only message is cleared; errorMessage remains until the next load.
     */
    fun consumeMessage() = _uiState.update { it.copy(message = null) }

    class Factory(
        private val operationsRepository: OperationsRepository,
        private val secureStorage: SecureStorage,
    ) : ViewModelProvider.Factory {
        /**
         * The cast is unchecked: create returns a ProductArchiveViewModel whatever modelClass asks
         * for.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return ProductArchiveViewModel(operationsRepository, secureStorage) as T
        }
    }
}
