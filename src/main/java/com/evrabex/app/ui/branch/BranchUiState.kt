/*
 * Holds one immutable snapshot of the branch screen: the branch list, the add-branch form's inputs
 * and field errors, the edit and archive targets, and loading, submitting and in-progress flags.
 */
package com.evrabex.app.ui.branch

import com.evrabex.app.domain.model.Branch

/**
 * Every field has a default, so the no-argument constructor gives an idle screen with no branches,
 * no open dialog, empty inputs and no messages.
 */
data class BranchUiState(
    val isLoading: Boolean = false,
    val branches: List<Branch> = emptyList(),
    val isAddBranchDialogVisible: Boolean = false,
    val isSubmitting: Boolean = false,
    val branchNameInput: String = "",
    val branchCodeInput: String = "",
    val addressInput: String = "",
    val phoneInput: String = "",
    val emailInput: String = "",
    val isDefaultInput: Boolean = false,
    val nameError: String? = null,
    val codeError: String? = null,
    val errorMessage: String? = null,
    val successMessage: String? = null,
    val editingBranch: Branch? = null,
    val editNameInput: String = "",
    val editCodeInput: String = "",
    val archiveTarget: Branch? = null,
    val isActionWorking: Boolean = false
)
