/*
 * Loads the auth repository's organizations and records the user's pick, exposing both through one
 * state flow. Loading runs on construction and again on each later call. A successful load fills
 * the list and copies the repository's active organization. A failed load keeps the old list and
 * sets an error. A pick goes to the repository before the state marks it selected.
 */
package com.evrabex.app.ui.organization

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.evrabex.app.domain.model.Organization
import com.evrabex.app.domain.repository.AuthRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class OrganizationSelectViewModel(
    private val authRepository: AuthRepository,
) : ViewModel() {
    private val _uiState = MutableStateFlow(OrganizationSelectUiState())
    val uiState: StateFlow<OrganizationSelectUiState> = _uiState.asStateFlow()

    init {
        loadOrganizations()
    }

    fun loadOrganizations() {
        viewModelScope.launch {
            // Clearing errorMessage here means a retry starts without the previous error.
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            authRepository.fetchOrganizations()
                .onSuccess { organizations ->
                    val activeOrg = authRepository.activeOrganizationState.value
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            organizations = organizations,
                            activeOrganization = activeOrg,
                        )
                    }
                }
                .onFailure { throwable ->
                    _uiState.update {
                        // The previous organizations list is left unchanged on failure.
                        it.copy(
                            isLoading = false,
                            errorMessage = throwable.localizedMessage ?: "Failed to load organizations",
                        )
                    }
                }
        }
    }

    fun selectOrganization(organization: Organization) {
        viewModelScope.launch {
            authRepository.selectOrganization(organization)
            // Runs only after the repository call returns, so isOrganizationSelected turns true
            // only once the choice has reached the repository.
            _uiState.update {
                it.copy(
                    activeOrganization = organization,
                    isOrganizationSelected = true,
                )
            }
        }
    }

    class Factory(
        private val authRepository: AuthRepository,
    ) : ViewModelProvider.Factory {
        /**
         * The cast is unchecked because modelClass is ignored and an OrganizationSelectViewModel
         * is always returned.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return OrganizationSelectViewModel(authRepository) as T
        }
    }
}
