/*
 * Loads branches and a filtered sales list for the active organization and publishes both through
 * a single state flow. Each filter handler writes its new value into state first and then calls
 * loadSales, which reads the filters back from that state, so the write must come before the
 * reload. If no active organization id is stored, both loads return without doing anything.
 */
package com.evrabex.app.ui.sales

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.evrabex.app.data.local.SecureStorage
import com.evrabex.app.domain.repository.SalesRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class SalesViewModel(
    private val salesRepository: SalesRepository,
    private val secureStorage: SecureStorage
) : ViewModel() {

    private val _uiState = MutableStateFlow(SalesUiState())
    val uiState: StateFlow<SalesUiState> = _uiState.asStateFlow()

    private var salesJob: Job? = null

    init {
        loadBranches()
        loadSales()
    }

    fun loadBranches() {
        val orgId = secureStorage.getActiveOrganizationId() ?: return
        viewModelScope.launch {
            val result = salesRepository.getBranches(orgId)
            // If fetching branches fails, the branch list stays as it was and no error is shown.
            if (result.isSuccess) {
                _uiState.update { it.copy(branches = result.getOrThrow()) }
            }
        }
    }

    fun loadSales() {
        val orgId = secureStorage.getActiveOrganizationId() ?: return
        // Starting a new load cancels any load still running, so quick successive filter or search
        // changes leave only the latest request active.
        salesJob?.cancel()
        salesJob = viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            // Blank search text is sent as null, so a query of "  " fetches the same results as an
            // empty search.
            val result = salesRepository.getSales(
                organizationId = orgId,
                branchId = _uiState.value.selectedBranchId,
                status = _uiState.value.selectedStatus,
                search = _uiState.value.searchQuery.takeIf { it.isNotBlank() }
            )
            
            if (result.isSuccess) {
                _uiState.update { it.copy(isLoading = false, sales = result.getOrThrow()) }
            }
            // On failure the previous sales list stays on screen; only the loading flag and error
            // message change.
            result.onFailure { error ->
                _uiState.update { it.copy(isLoading = false, errorMessage = error.message) }
            }
        }
    }

    fun onSearchChange(query: String) {
        _uiState.update { it.copy(searchQuery = query) }
        loadSales()
    }

    fun onBranchFilterSelect(branchId: String?) {
        _uiState.update { it.copy(selectedBranchId = branchId) }
        loadSales()
    }

    fun onStatusFilterSelect(status: String?) {
        _uiState.update { it.copy(selectedStatus = status) }
        loadSales()
    }

    class Factory(
        private val salesRepository: SalesRepository,
        private val secureStorage: SecureStorage
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return SalesViewModel(salesRepository, secureStorage) as T
        }
    }
}
