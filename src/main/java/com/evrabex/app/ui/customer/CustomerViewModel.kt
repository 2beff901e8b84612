/*
 * Runs a customer list screen and its add-customer dialog from one UI state flow, which the screen
 * changes through the event methods. The customer list is derived from that state by querying the
 * repository with the organization id held in secure storage. Saving parses the dialog's raw
 * strings, calls the repository, and on success closes the dialog and starts a silent refresh. A
 * foreground refresh runs at construction.
 */
package com.evrabex.app.ui.customer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.evrabex.app.data.local.SecureStorage
import com.evrabex.app.domain.model.Customer
import com.evrabex.app.domain.repository.MasterDataRepository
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

class CustomerViewModel(
    private val masterDataRepository: MasterDataRepository,
    private val secureStorage: SecureStorage
) : ViewModel() {

    /**
     * All changes go through update, which applies each lambda to the latest value, so concurrent
     * changes to different fields are not lost.
     */
    private val _uiState = MutableStateFlow(CustomerUiState())
    val uiState: StateFlow<CustomerUiState> = _uiState.asStateFlow()

    // Streams the active organization's customers, re-queried whenever searchQuery changes
    @OptIn(ExperimentalCoroutinesApi::class)
    val customers: StateFlow<List<Customer>> = _uiState
        .flatMapLatest { state ->
            val orgId = getActiveOrgId()
            // The org id is re-read on every state emission; any distinct state change, including
            // dialog field edits, cancels and restarts the repository query. A blank id gives an
            // empty list without querying.
            if (orgId.isBlank()) {
                flowOf(emptyList())
            } else {
                masterDataRepository.observeCustomers(orgId, searchQuery = state.searchQuery)
            }
        }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )

    /**
     * Runs as a foreground refresh, so the spinner and any error show on first load; with no
     * active organization nothing happens.
     */
    init {
        refresh()
    }

    /**
     * A null id from storage becomes an empty string, so callers only need to test isBlank.
     */
    private fun getActiveOrgId(): String {
        return secureStorage.getActiveOrganizationId() ?: ""
    }

    fun onSearchQueryChanged(newQuery: String) {
        _uiState.update { it.copy(searchQuery = newQuery) }
    }

    fun refresh(isBackground: Boolean = false) {
        val orgId = getActiveOrgId()
        // Returning before launch means no spinner is shown and the earlier error stays as it was.
        if (orgId.isBlank()) return

        viewModelScope.launch {
            // Background refreshes never touch isRefreshing or errorMessage, so a failure there goes
            // unreported.
            if (!isBackground) {
                // Clearing the earlier error here keeps a stale failure message from showing
                // during a retry.
                _uiState.update { it.copy(isRefreshing = true, errorMessage = null) }
            }
            val result = masterDataRepository.refreshCustomers(orgId)
            result.onFailure { error ->
                if (!isBackground) {
                    _uiState.update { it.copy(errorMessage = error.localizedMessage ?: "Failed to refresh customers") }
                }
            }
            // Runs after onFailure in either outcome, so the error is already set when the spinner
            // stops.
            if (!isBackground) {
                _uiState.update { it.copy(isRefreshing = false) }
            }
        }
    }

    /**
     * Every opening resets the draft; the numeric fields start as the string "0".
     */
    fun showAddCustomerDialog() {
        _uiState.update {
            it.copy(
                isAddCustomerDialogVisible = true,
                newCustomerName = "",
                newCustomerPhone = "",
                newCustomerEmail = "",
                newCustomerNotes = "",
                newCustomerCreditLimit = "0",
                newCustomerOpeningBalance = "0",
                errorMessage = null,
                successMessage = null
            )
        }
    }

    /**
     * The draft fields are kept on dismiss and cleared by the next showAddCustomerDialog.
     */
    fun dismissAddCustomerDialog() {
        _uiState.update { it.copy(isAddCustomerDialogVisible = false) }
    }

    /**
     * Null means leave unchanged, so a caller passes only the edited field;
     * onCustomerFieldChanged(phone = "555") keeps the name. An empty string clears a field.
     */
    fun onCustomerFieldChanged(
        name: String? = null,
        phone: String? = null,
        email: String? = null,
        notes: String? = null,
        creditLimit: String? = null,
        openingBalance: String? = null
    ) {
        _uiState.update { state ->
            state.copy(
                newCustomerName = name ?: state.newCustomerName,
                newCustomerPhone = phone ?: state.newCustomerPhone,
                newCustomerEmail = email ?: state.newCustomerEmail,
                newCustomerNotes = notes ?: state.newCustomerNotes,
                newCustomerCreditLimit = creditLimit ?: state.newCustomerCreditLimit,
                newCustomerOpeningBalance = openingBalance ?: state.newCustomerOpeningBalance
            )
        }
    }

    fun saveCustomer() {
        // This snapshot supplies every value sent, so edits made while the save runs are not
        // included.
        val state = _uiState.value
        if (state.newCustomerName.isBlank()) {
            _uiState.update { it.copy(errorMessage = "Customer name is required.") }
            return
        }

        val orgId = getActiveOrgId()
        if (orgId.isBlank()) {
            _uiState.update { it.copy(errorMessage = "No active organization.") }
            return
        }

        // Unparsable text becomes 0.0: "12.5" gives 12.5, but "12,5" or "" gives 0.0.
        val creditLimit = state.newCustomerCreditLimit.toDoubleOrNull() ?: 0.0
        val openingBalance = state.newCustomerOpeningBalance.toDoubleOrNull() ?: 0.0

        // Set before launch so the saving state is visible before the repository call starts.
        _uiState.update { it.copy(isSavingCustomer = true, errorMessage = null) }

        viewModelScope.launch {
            val result = masterDataRepository.createCustomer(
                organizationId = orgId,
                name = state.newCustomerName.trim(),
                phone = state.newCustomerPhone.trim().ifBlank { null },
                email = state.newCustomerEmail.trim().ifBlank { null },
                notes = state.newCustomerNotes.trim().ifBlank { null },
                creditLimit = creditLimit,
                openingBalance = openingBalance
            )

            // The draft fields are left in place; only visibility and the messages change.
            result.onSuccess { customer ->
                _uiState.update {
                    it.copy(
                        isSavingCustomer = false,
                        isAddCustomerDialogVisible = false,
                        successMessage = "Customer \"${customer.name}\" created successfully!"
                    )
                }
                // A background refresh leaves isRefreshing and the success message untouched. Its
                // failures are not shown.
                refresh(isBackground = true)
            }
            result.onFailure { error ->
                _uiState.update {
                    it.copy(
                        isSavingCustomer = false,
                        errorMessage = error.localizedMessage ?: "Failed to create customer"
                    )
                }
            }
        }
    }

    /**
     * The success message stays until this is called or the dialog is opened again.
     */
    fun clearSuccessMessage() {
        _uiState.update { it.copy(successMessage = null) }
    }

    /**
     * Builds each CustomerViewModel with the same two dependencies, whatever modelClass is
     * requested.
     */
    class Factory(
        private val masterDataRepository: MasterDataRepository,
        private val secureStorage: SecureStorage
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return CustomerViewModel(masterDataRepository, secureStorage) as T
        }
    }
}
