/*
 * Holds the state for a team screen. It loads an organization's members and, when an operations
 * repository is supplied, that organization's roles, and it drives an add-member form. All of this
 * goes through one StateFlow of TeamUiState. Loading starts at construction and runs again after
 * each successful add. Each action reads the active organization id from secure storage and does
 * nothing if none is stored.
 */
package com.evrabex.app.ui.team

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.evrabex.app.data.local.SecureStorage
import com.evrabex.app.domain.model.RoleItem
import com.evrabex.app.domain.repository.FinanceRepository
import com.evrabex.app.domain.repository.OperationsRepository
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class TeamViewModel(
    private val financeRepository: FinanceRepository,
    private val secureStorage: SecureStorage,
    private val operationsRepository: OperationsRepository? = null,
) : ViewModel() {

    /**
     * Every change goes through update, which applies copy atomically so coroutines don't
     * overwrite each other's fields.
     */
    private val _uiState = MutableStateFlow(TeamUiState())
    val uiState: StateFlow<TeamUiState> = _uiState.asStateFlow()

    init {
        loadMembers()
    }

    /**
     * Adding members depends only on whether the optional repository was supplied.
     */
    val canAddMembers: Boolean get() = operationsRepository != null

    fun loadMembers() {
        // With no organization selected, this returns before isLoading is set, so the state keeps
        // its previous values.
        val orgId = secureStorage.getActiveOrganizationId() ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            financeRepository.getMembers(orgId)
                .onSuccess { list -> _uiState.update { it.copy(isLoading = false, members = list) } }
                .onFailure { e -> _uiState.update { it.copy(isLoading = false, errorMessage = e.message) } }
            // Roles load after members in the same coroutine; a roles failure is ignored and the
            // earlier roles stay.
            operationsRepository?.getRoles(orgId)?.onSuccess { list ->
                _uiState.update { it.copy(roles = list) }
            }
        }
    }

    /**
     * Reads the current state, so this is empty until roles load; "owner" and "OWNER" are both
     * excluded.
     */
    fun assignableRoles(): List<RoleItem> = _uiState.value.roles
        .filterNot { it.name.equals("Owner", ignoreCase = true) }

    /**
     * If roles haven't loaded yet, roleId is null, and submitting will then show a role error.
     */
    fun showAddMember() {
        _uiState.update {
            it.copy(
                addForm = AddMemberForm(roleId = assignableRoles().firstOrNull()?.id),
                addError = null,
            )
        }
    }

    /**
     * Any edit clears a stale add error.
     */
    fun onAddFormChange(form: AddMemberForm) {
        _uiState.update { it.copy(addForm = form, addError = null) }
    }

    fun dismissAddMember() {
        _uiState.update { it.copy(addForm = null) }
    }

    fun submitAddMember() {
        // With no repository, organization or open form, submitting does nothing.
        val repo = operationsRepository ?: return
        val orgId = secureStorage.getActiveOrganizationId() ?: return
        val form = _uiState.value.addForm ?: return
        val roleId = form.roleId
        if (roleId == null) {
            _uiState.update { it.copy(addError = "একটি রোল বেছে নিন") }
            return
        }
        // Set before launching so the UI sees isAdding at once.
        _uiState.update { it.copy(isAdding = true, addError = null) }
        viewModelScope.launch {
            repo.addMember(orgId, form.email, form.name, roleId)
                .onSuccess {
                    _uiState.update {
                        it.copy(
                            isAdding = false,
                            addForm = null,
                            message = "${form.email.trim()} \u099f\u09bf\u09ae\u09c7 \u09af\u09cb\u0997 \u09b9\u09af\u09bc\u09c7\u099b\u09c7",
                        )
                    }
                    // Reloads so the new member appears; this also clears any earlier errorMessage.
                    loadMembers()
                }
                .onFailure { err ->
                    _uiState.update { it.copy(isAdding = false, addError = err.message) }
                }
        }
    }

    fun consumeMessage() {
        _uiState.update { it.copy(message = null) }
    }

    /**
     * Builds a TeamViewModel for any requested class, so the cast is unchecked.
     */
    class Factory(
        private val financeRepository: FinanceRepository,
        private val secureStorage: SecureStorage,
        private val operationsRepository: OperationsRepository? = null,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return TeamViewModel(financeRepository, secureStorage, operationsRepository) as T
        }
    }
}
