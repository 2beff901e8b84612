/*
 * Loads a customer's sales and archives the customer, publishing each change as a new copy of one
 * state object through a read-only flow. Loading runs once at construction and can be repeated.
 * Both operations first read the active organization and do nothing without one. The nested
 * factory passes in the customer and the dependencies, since the view model takes constructor
 * arguments.
 */
package com.evrabex.app.ui.customer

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

class CustomerDetailViewModel(
    private val customerId: String,
    customerName: String,
    private val operationsRepository: OperationsRepository,
    private val secureStorage: SecureStorage
) : ViewModel() {

    private val _uiState = MutableStateFlow(CustomerDetailUiState(customerName = customerName))
    val uiState: StateFlow<CustomerDetailUiState> = _uiState.asStateFlow()

    init { load() }

    fun load() {
        // With no active organization this returns before isLoading is set, so the state is
        // unchanged and no request is made.
        val orgId = secureStorage.getActiveOrganizationId() ?: return
        // Clears an earlier error before the request, while sales from an earlier load stay until
        // the new result replaces them.
        _uiState.update { it.copy(isLoading = true, errorMessage = null) }
        viewModelScope.launch {
            operationsRepository.getCustomerSales(orgId, customerId)
                .onSuccess { sales -> _uiState.update { it.copy(isLoading = false, sales = sales) } }
                .onFailure { e -> _uiState.update { it.copy(isLoading = false, errorMessage = e.message) } }
        }
    }

    // --- Archive ---

    fun showArchiveDialog() = _uiState.update { it.copy(isArchiveDialogVisible = true) }
    fun dismissArchiveDialog() = _uiState.update { it.copy(isArchiveDialogVisible = false) }

    fun archive() {
        val orgId = secureStorage.getActiveOrganizationId() ?: return
        // isWorking stays true until the call returns. On failure the dialog closes, the error
        // text goes into message rather than errorMessage, and isArchived keeps its value.
        _uiState.update { it.copy(isWorking = true) }
        viewModelScope.launch {
            operationsRepository.archiveCustomer(orgId, customerId)
                .onSuccess {
                    _uiState.update { it.copy(isWorking = false, isArchiveDialogVisible = false, isArchived = true, message = "গ্রাহক আর্কাইভ হয়েছে") }
                }
                .onFailure { e ->
                    _uiState.update { it.copy(isWorking = false, isArchiveDialogVisible = false, message = e.message) }
                }
        }
    }

    /**
     * Resets message to null so later state copies do not carry the same text forward.
     */
    fun consumeMessage() = _uiState.update { it.copy(message = null) }

    class Factory(
        private val customerId: String,
        private val customerName: String,
        private val operationsRepository: OperationsRepository,
        private val secureStorage: SecureStorage
    ) : ViewModelProvider.Factory {
        /**
         * The cast is unchecked: whatever class is requested, a CustomerDetailViewModel is
         * returned.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            CustomerDetailViewModel(customerId, customerName, operationsRepository, secureStorage) as T
    }
}
