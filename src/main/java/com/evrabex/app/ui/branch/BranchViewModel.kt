/*
 * Holds the state of a branch-management screen in one MutableStateFlow of BranchUiState, exposed
 * read-only to the UI. It loads an organization's branches through the sales repository and runs
 * the add, edit and archive flows by copying the state with each change. Input handlers only store
 * field values and clear field errors. Submit methods validate a snapshot, set a busy flag, call a
 * repository in viewModelScope, and reload the list on success. Before any repository call, each
 * method reads the active organization id from secure storage and returns quietly if none is
 * stored.
 */
package com.evrabex.app.ui.branch

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.evrabex.app.data.local.SecureStorage
import com.evrabex.app.domain.model.Branch
import com.evrabex.app.domain.repository.OperationsRepository
import com.evrabex.app.domain.repository.SalesRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * operationsRepository defaults to null; without it the edit and archive methods return at once
 * and canManageBranches is false.
 */
class BranchViewModel(
    private val salesRepository: SalesRepository,
    private val secureStorage: SecureStorage,
    private val operationsRepository: OperationsRepository? = null
) : ViewModel() {

    /**
     * All writes use update, so each change copies the whole state instead of mutating shared
     * fields.
     */
    private val _uiState = MutableStateFlow(BranchUiState())
    val uiState: StateFlow<BranchUiState> = _uiState.asStateFlow()

    /**
     * Fetching starts as soon as the factory builds the model, with no call needed from the
     * screen.
     */
    init {
        loadBranches()
    }

    fun loadBranches() {
        // With no active organization this returns before isLoading is set, so the state is left
        // unchanged.
        val orgId = secureStorage.getActiveOrganizationId() ?: return
        viewModelScope.launch {
            // The previous error is cleared so that a retry does not keep showing stale text.
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            
            // On success the fetched list replaces branches entirely; on failure the old list
            // stays and errorMessage takes the exception message, which may be null.
            salesRepository.getBranches(orgId)
                .onSuccess { fetchedBranches ->
                    _uiState.update { it.copy(isLoading = false, branches = fetchedBranches) }
                }
                .onFailure { exception ->
                    _uiState.update { it.copy(isLoading = false, errorMessage = exception.message) }
                }
        }
    }

    /**
     * Every field and error is reset on each open, so a draft from an earlier dismissed dialog
     * does not come back.
     */
    fun showAddBranchDialog() {
        _uiState.update {
            it.copy(
                isAddBranchDialogVisible = true,
                branchNameInput = "",
                branchCodeInput = "",
                addressInput = "",
                phoneInput = "",
                emailInput = "",
                isDefaultInput = false,
                nameError = null,
                codeError = null,
                errorMessage = null
            )
        }
    }

    /**
     * Only hides the dialog; the typed inputs stay until the next showAddBranchDialog.
     */
    fun dismissAddBranchDialog() {
        _uiState.update { it.copy(isAddBranchDialogVisible = false) }
    }

    /**
     * Typing clears this field's validation error, so it disappears while the user corrects it.
     */
    fun onBranchNameChange(name: String) {
        _uiState.update { it.copy(branchNameInput = name, nameError = null) }
    }

    fun onBranchCodeChange(code: String) {
        _uiState.update { it.copy(branchCodeInput = code, codeError = null) }
    }

    fun onAddressChange(address: String) {
        _uiState.update { it.copy(addressInput = address) }
    }

    fun onPhoneChange(phone: String) {
        _uiState.update { it.copy(phoneInput = phone) }
    }

    fun onEmailChange(email: String) {
        _uiState.update { it.copy(emailInput = email) }
    }

    fun onDefaultChange(isDefault: Boolean) {
        _uiState.update { it.copy(isDefaultInput = isDefault) }
    }

    fun clearSuccessMessage() {
        _uiState.update { it.copy(successMessage = null) }
    }

    /**
     * The state is read once, and the submitted values come from this snapshot, so later typing
     * does not change a request already sent.
     */
    fun createBranch() {
        val currentState = _uiState.value
        // Blocks a second submit while a request is still running.
        if (currentState.isSubmitting) return

        // 1. Validation
        var hasError = false
        var nameError: String? = null
        var codeError: String? = null

        // Both fields are checked before returning, so if both are blank both errors appear
        // together.
        if (currentState.branchNameInput.isBlank()) {
            nameError = "শাখার নাম লিখুন"
            hasError = true
        }

        if (currentState.branchCodeInput.isBlank()) {
            codeError = "শাখার কোড লিখুন"
            hasError = true
        }

        if (hasError) {
            _uiState.update { it.copy(nameError = nameError, codeError = codeError) }
            return
        }

        // Checked after validation but before isSubmitting is set, so a missing organization
        // leaves the form idle.
        val orgId = secureStorage.getActiveOrganizationId() ?: return

        // 2. Submit
        _uiState.update { it.copy(isSubmitting = true, errorMessage = null) }
        
        viewModelScope.launch {
            // The code is trimmed and uppercased, so " dh1 " is sent as "DH1". Optional fields
            // that are blank after trimming are sent as null.
            salesRepository.createBranch(
                organizationId = orgId,
                name = currentState.branchNameInput.trim(),
                code = currentState.branchCodeInput.trim().uppercase(),
                address = currentState.addressInput.trim().ifBlank { null },
                phone = currentState.phoneInput.trim().ifBlank { null },
                email = currentState.emailInput.trim().ifBlank { null },
                isDefault = currentState.isDefaultInput
            ).onSuccess {
                // Success closes the dialog. The message stays until clearSuccessMessage is
                // called.
                _uiState.update {
                    it.copy(
                        isAddBranchDialogVisible = false,
                        isSubmitting = false,
                        successMessage = "নতুন শাখা সফলভাবে যুক্ত হয়েছে।"
                    )
                }
                // Refresh listing
                loadBranches()
            }
            .onFailure { error ->
                _uiState.update { 
                    // On failure the dialog stays open with its inputs. A fixed message is used
                    // when the exception has none.
                    it.copy(
                        isSubmitting = false,
                        errorMessage = error.message ?: "শাখা তৈরি করতে ব্যর্থ হয়েছে।"
                    ) 
                }
            }
        }
    }

    // ── Edit ──────────────────────────────────────────────────────
    val canManageBranches: Boolean
        get() = operationsRepository != null

    /**
     * Prefills the edit inputs from the branch, with a null code shown as an empty string.
     */
    fun startEditBranch(branch: Branch) {
        _uiState.update {
            it.copy(
                editingBranch = branch,
                editNameInput = branch.name,
                editCodeInput = branch.code ?: ""
            )
        }
    }

    fun onEditNameChange(value: String) {
        _uiState.update { it.copy(editNameInput = value) }
    }

    fun onEditCodeChange(value: String) {
        // The code is uppercased while typing, matching the form used by createBranch.
        _uiState.update { it.copy(editCodeInput = value.uppercase()) }
    }

    fun dismissEditBranch() {
        _uiState.update { it.copy(editingBranch = null) }
    }

    /**
     * Returns without any message when there is no repository, no organization or no branch being
     * edited.
     */
    fun saveBranchEdit() {
        val repo = operationsRepository ?: return
        val orgId = secureStorage.getActiveOrganizationId() ?: return
        val state = _uiState.value
        val branch = state.editingBranch ?: return
        // Only the name is checked here. A blank code is sent as it is.
        if (state.editNameInput.isBlank()) {
            _uiState.update { it.copy(errorMessage = "শাখার নাম লাগবে") }
            return
        }
        _uiState.update { it.copy(isActionWorking = true) }
        viewModelScope.launch {
            // The name and code are sent without trimming, and address and phone are passed as
            // null.
            repo.updateBranch(
                organizationId = orgId,
                branchId = branch.id,
                name = state.editNameInput,
                code = state.editCodeInput,
                address = null,
                phone = null
            ).onSuccess {
                // Clearing editingBranch closes the edit UI before the list reloads.
                _uiState.update { it.copy(isActionWorking = false, editingBranch = null, successMessage = "শাখা আপডেট হয়েছে") }
                loadBranches()
            }.onFailure { e ->
                _uiState.update { it.copy(isActionWorking = false, errorMessage = e.message) }
            }
        }
    }

    // ── Archive ───────────────────────────────────────────────────
    fun requestArchiveBranch(branch: Branch) {
        // The default branch is refused before any confirmation target is set.
        if (branch.isDefault) {
            _uiState.update { it.copy(errorMessage = "প্রধান শাখা বন্ধ করা যায় না। আগে অন্য শাখাকে প্রধান করুন।") }
            return
        }
        _uiState.update { it.copy(archiveTarget = branch) }
    }

    fun dismissArchiveBranch() {
        _uiState.update { it.copy(archiveTarget = null) }
    }

    /**
     * Second step of archiving: acts only on the target set by requestArchiveBranch.
     */
    fun confirmArchiveBranch() {
        val repo = operationsRepository ?: return
        val orgId = secureStorage.getActiveOrganizationId() ?: return
        val branch = _uiState.value.archiveTarget ?: return
        _uiState.update { it.copy(isActionWorking = true) }
        viewModelScope.launch {
            // Both outcomes clear archiveTarget, so a failure also closes the confirmation and
            // shows the error instead.
            repo.archiveBranch(orgId, branch.id)
                .onSuccess {
                    _uiState.update { it.copy(isActionWorking = false, archiveTarget = null, successMessage = "${branch.name} বন্ধ করা হয়েছে") }
                    loadBranches()
                }
                .onFailure { e ->
                    _uiState.update { it.copy(isActionWorking = false, archiveTarget = null, errorMessage = e.message) }
                }
        }
    }

    // ── Factory ──────────────────────────────────────────────────
    class Factory(
        private val salesRepository: SalesRepository,
        private val secureStorage: SecureStorage,
        private val operationsRepository: OperationsRepository? = null
    ) : ViewModelProvider.Factory {
        /**
         * The cast is unchecked because a BranchViewModel is returned whatever modelClass is asked
         * for.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return BranchViewModel(salesRepository, secureStorage, operationsRepository) as T
        }
    }
}
