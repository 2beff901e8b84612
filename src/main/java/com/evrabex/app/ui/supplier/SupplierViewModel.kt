/*
 * Manages the state of a supplier list screen and its add-supplier dialog. It loads suppliers for
 * the active organization and creates new ones through the finance repository. Every change goes
 * through one MutableStateFlow that is updated by copying, and the screen reads it as a read-only
 * StateFlow. A load runs on construction, after each search change and after each successful save,
 * and any load still running is cancelled first. Dialog fields are kept as raw strings and are
 * only parsed when the supplier is saved.
 */
package com.evrabex.app.ui.supplier

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.evrabex.app.data.local.SecureStorage
import com.evrabex.app.domain.repository.FinanceRepository
import java.math.BigDecimal
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class SupplierViewModel(
    private val financeRepository: FinanceRepository,
    private val secureStorage: SecureStorage
) : ViewModel() {

    private val _uiState = MutableStateFlow(SupplierListUiState())
    val uiState: StateFlow<SupplierListUiState> = _uiState.asStateFlow()

    /**
     * Holds the running load so a newer load can cancel it; without this, a slower response to an
     * older query could overwrite newer results.
     */
    private var loadJob: Job? = null

    init {
        loadSuppliers()
    }

    fun loadSuppliers() {
        // With no active organization the method returns before changing any state, so the loading
        // flag and error stay as they were.
        val orgId = secureStorage.getActiveOrganizationId() ?: return
        _uiState.update { it.copy(isLoading = true, errorMessage = null) }
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // The query comes from the current state, so callers must store a new query before
            // calling; a blank query such as "  " is sent as null, meaning no filter.
            financeRepository.getSuppliers(orgId, _uiState.value.searchQuery.takeIf { it.isNotBlank() })
                .onSuccess { suppliers ->
                    _uiState.update { it.copy(isLoading = false, suppliers = suppliers) }
                }
                .onFailure { error ->
                    _uiState.update { it.copy(isLoading = false, errorMessage = error.message ?: "Failed to load suppliers") }
                }
        }
    }

    fun onSearchQueryChanged(query: String) {
        _uiState.update { it.copy(searchQuery = query) }
        // Each keystroke starts a fresh load, and that load cancels the previous one.
        loadSuppliers()
    }

    // Add Supplier Dialog Actions
    fun showAddSupplierDialog() {
        // Opening the dialog clears all fields, so earlier input does not reappear, and the
        // balance text starts at "0".
        _uiState.update {
            it.copy(
                isAddSupplierDialogVisible = true,
                newSupplierName = "", newSupplierPhone = "", newSupplierEmail = "",
                newSupplierContactPerson = "", newSupplierAddress = "", newSupplierOpeningBalance = "0"
            )
        }
    }

    fun dismissAddSupplierDialog() {
        _uiState.update { it.copy(isAddSupplierDialogVisible = false) }
    }

    fun onSupplierFieldChanged(
        name: String? = null,
        phone: String? = null,
        email: String? = null,
        contactPerson: String? = null,
        address: String? = null,
        openingBalance: String? = null
    ) {
        // A null argument keeps the current value, so callers pass only the field that changed;
        // passing "" clears it.
        _uiState.update {
            it.copy(
                newSupplierName = name ?: it.newSupplierName,
                newSupplierPhone = phone ?: it.newSupplierPhone,
                newSupplierEmail = email ?: it.newSupplierEmail,
                newSupplierContactPerson = contactPerson ?: it.newSupplierContactPerson,
                newSupplierAddress = address ?: it.newSupplierAddress,
                newSupplierOpeningBalance = openingBalance ?: it.newSupplierOpeningBalance
            )
        }
    }

    fun saveSupplier() {
        // The coroutine uses this snapshot, so edits made while a save is running are not sent.
        val state = _uiState.value
        if (state.newSupplierName.isBlank()) {
            _uiState.update { it.copy(errorMessage = "Supplier name is required.") }
            return
        }

        val orgId = secureStorage.getActiveOrganizationId() ?: return
        // Text that does not parse, such as "abc" or "", becomes 0.0, while "12.5" becomes 12.5.
        val openingBalance = state.newSupplierOpeningBalance.toDoubleOrNull() ?: 0.0

        _uiState.update { it.copy(isSaving = true, errorMessage = null) }
        viewModelScope.launch {
            financeRepository.createSupplier(
                organizationId = orgId,
                name = state.newSupplierName.trim(),
                phone = state.newSupplierPhone.takeIf { it.isNotBlank() },
                email = state.newSupplierEmail.takeIf { it.isNotBlank() },
                contactPerson = state.newSupplierContactPerson.takeIf { it.isNotBlank() },
                address = state.newSupplierAddress.takeIf { it.isNotBlank() },
                openingBalance = BigDecimal.valueOf(openingBalance),
                null
            ).onSuccess {
                // On success the dialog closes and the list reloads so the new supplier shows up.
                _uiState.update { it.copy(isAddSupplierDialogVisible = false, isSaving = false) }
                loadSuppliers()
            }.onFailure { error ->
                _uiState.update { it.copy(isSaving = false, errorMessage = error.message ?: "Failed to save supplier") }
            }
        }
    }

    class Factory(
        private val financeRepository: FinanceRepository,
        private val secureStorage: SecureStorage
    ) : ViewModelProvider.Factory {
        /**
         * The requested modelClass is not checked; this factory always builds a SupplierViewModel
         * and casts it to T.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return SupplierViewModel(financeRepository, secureStorage) as T
        }
    }
}
