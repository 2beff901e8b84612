/*
 * Keeps the purchase detail screen's state in one StateFlow that the UI observes. The purchase
 * loads as soon as the view model is created and loads again after a successful cancel. Each
 * network action first reads the active organization id from SecureStorage and does nothing if
 * there is none. Each Result branch copies new fields into the state, and a one-shot message stays
 * until consumeMessage clears it.
 */
package com.evrabex.app.ui.purchase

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

class PurchaseDetailViewModel(
    private val purchaseId: String,
    private val operationsRepository: OperationsRepository,
    private val secureStorage: SecureStorage
) : ViewModel() {
    /**
     * update performs an atomic read-copy-write, so coroutines that finish at the same time keep
     * each other's changed fields.
     */
    private val _uiState = MutableStateFlow(PurchaseDetailUiState())
    val uiState: StateFlow<PurchaseDetailUiState> = _uiState.asStateFlow()

    init {
        load()
    }

    fun load() {
        // With no organization the load never starts, so isLoading stays false and purchase stays
        // null.
        val orgId = secureStorage.getActiveOrganizationId() ?: return
        // Clears any earlier error so that a retry does not keep showing a stale message.
        _uiState.update { it.copy(isLoading = true, errorMessage = null) }
        viewModelScope.launch {
            // On failure the earlier purchase is kept and only errorMessage changes, which is null
            // if the exception has no message.
            operationsRepository.getPurchaseDetail(orgId, purchaseId)
                .onSuccess { purchase ->
                    _uiState.update { it.copy(isLoading = false, purchase = purchase) }
                }
                .onFailure { throwable ->
                    _uiState.update { it.copy(isLoading = false, errorMessage = throwable.message) }
                }
        }
    }

    fun showCancelDialog() {
        _uiState.update { it.copy(isCancelDialogVisible = true) }
    }

    fun dismissCancelDialog() {
        _uiState.update { it.copy(isCancelDialogVisible = false) }
    }

    fun cancelPurchase(reason: String) {
        val orgId = secureStorage.getActiveOrganizationId() ?: return
        // Both outcomes below reset isWorking and close the dialog.
        _uiState.update { it.copy(isWorking = true) }
        viewModelScope.launch {
            operationsRepository.cancelPurchase(orgId, purchaseId, reason)
                .onSuccess {
                    // A fixed success text is used as the one-shot message.
                    _uiState.update { it.copy(isWorking = false, isCancelDialogVisible = false, message = "ক্রয় বাতিল হয়েছে") }
                    // Reloading makes the shown purchase reflect its cancelled state from the
                    // repository.
                    load()
                }
                .onFailure { throwable ->
                    _uiState.update { it.copy(isWorking = false, isCancelDialogVisible = false, message = throwable.message) }
                }
        }
    }

    /**
     * Call this after showing message so that it is not shown again on a later state emission.
     */
    fun consumeMessage() {
        _uiState.update { it.copy(message = null) }
    }

    class Factory(
        private val purchaseId: String,
        private val operationsRepository: OperationsRepository,
        private val secureStorage: SecureStorage
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // This ignores modelClass and always builds this view model.
            return PurchaseDetailViewModel(purchaseId, operationsRepository, secureStorage) as T
        }
    }
}
