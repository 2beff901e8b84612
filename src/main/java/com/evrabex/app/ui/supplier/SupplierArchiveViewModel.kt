/*
 * Loads the active organization's suppliers with status ARCHIVED and exposes them as a read-only
 * StateFlow of SupplierArchiveUiState. Creating the view model runs load once, and later calls
 * refresh the data. Each load sets isLoading and clears the old error, then stores either the
 * returned list or the exception message.
 */
package com.evrabex.app.ui.supplier

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.evrabex.app.data.local.SecureStorage
import com.evrabex.app.domain.repository.OperationsRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SupplierArchiveViewModel(
    private val operationsRepository: OperationsRepository,
    private val secureStorage: SecureStorage
) : ViewModel() {

    private val _uiState = MutableStateFlow(SupplierArchiveUiState())
    val uiState: StateFlow<SupplierArchiveUiState> = _uiState.asStateFlow()

    init { load() }

    fun load() {
        // With no active organization the call returns quietly, so isLoading stays false and the
        // current list is kept.
        val orgId = secureStorage.getActiveOrganizationId() ?: return
        // Clearing errorMessage here hides an earlier failure while a retry runs; on failure,
        // suppliers keeps its previous value.
        _uiState.update { it.copy(isLoading = true, errorMessage = null) }
        viewModelScope.launch {
            operationsRepository.getSuppliersByStatus(orgId, "ARCHIVED")
                .onSuccess { list -> _uiState.update { it.copy(isLoading = false, suppliers = list) } }
                .onFailure { e -> _uiState.update { it.copy(isLoading = false, errorMessage = e.message) } }
        }
    }

    class Factory(
        private val operationsRepository: OperationsRepository,
        private val secureStorage: SecureStorage
    ) : ViewModelProvider.Factory {
        /**
         * The cast is unchecked because create ignores modelClass and always builds this view
         * model type.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            SupplierArchiveViewModel(operationsRepository, secureStorage) as T
    }
}
