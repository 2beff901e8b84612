/*
 * Loads the active organization into a StateFlow on creation, tracks edits to the name field, and
 * saves renames through the repository. Load and save read the organization id from secure storage
 * on each call and do nothing when none is stored. A successful rename also pushes the new name
 * into the auth repository's active organization.
 */
package com.evrabex.app.ui.organization

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.evrabex.app.data.local.SecureStorage
import com.evrabex.app.domain.repository.AuthRepository
import com.evrabex.app.domain.repository.OperationsRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class OrganizationSettingsViewModel(
    private val operationsRepository: OperationsRepository,
    private val secureStorage: SecureStorage,
    private val authRepository: AuthRepository
) : ViewModel() {
    private val _uiState = MutableStateFlow(OrganizationSettingsUiState())
    val uiState: StateFlow<OrganizationSettingsUiState> = _uiState.asStateFlow()

    init {
        load()
    }

    fun load() {
        val orgId = secureStorage.getActiveOrganizationId() ?: return
        // Clears any earlier error while the fetch runs; on success the fetched name also fills
        // the input field.
        _uiState.update { it.copy(isLoading = true, errorMessage = null) }
        viewModelScope.launch {
            operationsRepository.getOrganization(orgId)
                .onSuccess { org ->
                    _uiState.update { it.copy(isLoading = false, organization = org, nameInput = org.name) }
                }
                .onFailure { e ->
                    _uiState.update { it.copy(isLoading = false, errorMessage = e.message) }
                }
        }
    }

    fun onNameChange(value: String) = _uiState.update { it.copy(nameInput = value) }

    fun save() {
        val orgId = secureStorage.getActiveOrganizationId() ?: return
        // The snapshot is taken before launching, so the name sent is the one typed when save was
        // called, not later edits.
        val state = _uiState.value
        _uiState.update { it.copy(isSaving = true) }
        viewModelScope.launch {
            operationsRepository.renameOrganization(orgId, state.nameInput)
                .onSuccess { org ->
                    // The active organization (stored and shown on Home) keeps its id, slug and role
                    authRepository.activeOrganizationState.value?.let { authRepository.selectOrganization(it.copy(name = org.name)) }
                    // The input resets to the name the server returned, and a confirmation message
                    // is set for the UI to show once.
                    _uiState.update { it.copy(organization = org, nameInput = org.name, isSaving = false, message = "প্রতিষ্ঠানের নাম সংরক্ষণ হয়েছে") }
                }
                .onFailure { e ->
                    _uiState.update { it.copy(isSaving = false, message = e.message) }
                }
        }
    }

    /**
     * The UI calls this after showing message, so the same message is not shown again.
     */
    fun consumeMessage() = _uiState.update { it.copy(message = null) }

    class Factory(
        private val operationsRepository: OperationsRepository,
        private val secureStorage: SecureStorage,
        private val authRepository: AuthRepository
    ) : ViewModelProvider.Factory {
        /**
         * Ignores modelClass and always builds this view model, so request it only for this type.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return OrganizationSettingsViewModel(operationsRepository, secureStorage, authRepository) as T
        }
    }
}
