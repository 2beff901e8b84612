/*
 * Holds the state for a category list screen. A single MutableStateFlow of CategoryUiState carries
 * the search text, refresh and save flags, messages and add-dialog fields. The same flow drives a
 * repository-backed category list for the organization id read from SecureStorage. Categories are
 * refreshed from the repository on creation and again in the background after each successful
 * save. saveCategory validates the dialog fields, calls createCategory, then either closes the
 * dialog with a success message or stores the error text.
 */
package com.evrabex.app.ui.category

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.evrabex.app.data.local.SecureStorage
import com.evrabex.app.domain.model.Category
import com.evrabex.app.domain.repository.MasterDataRepository
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Product Categories ViewModel.
 * - Search-filtered category list for the active organization
 * - Auto-refresh in background
 * - Category creation dialog handling
 */
class CategoryViewModel(
    private val masterDataRepository: MasterDataRepository,
    private val secureStorage: SecureStorage
) : ViewModel() {

    private val _uiState = MutableStateFlow(CategoryUiState())
    val uiState: StateFlow<CategoryUiState> = _uiState.asStateFlow()

    /**
     * transformLatest restarts on every distinct emission of _uiState, not only on search changes,
     * so toggling isRefreshing or typing in the dialog cancels and resubscribes observeCategories.
     * The organization id is re-read from storage each time.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val categories: StateFlow<List<Category>> = _uiState
        .transformLatest { state ->
            val orgId = getActiveOrgId()
            // A blank or missing organization id yields an empty list instead of querying the
            // repository.
            emitAll(
                if (orgId.isBlank()) flowOf(emptyList())
                else masterDataRepository.observeCategories(orgId, state.searchQuery)
            )
        }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )

    /**
     * Runs a foreground refresh at construction. It does nothing when no organization is active.
     */
    init {
        refresh()
    }

    private fun getActiveOrgId(): String {
        return secureStorage.getActiveOrganizationId() ?: ""
    }

    fun onSearchQueryChanged(newQuery: String) {
        _uiState.update { it.copy(searchQuery = newQuery) }
    }

    /**
     * Background calls leave isRefreshing untouched and drop any failure silently. Only foreground
     * calls show the spinner and the error text.
     */
    fun refresh(isBackground: Boolean = false) {
        val orgId = getActiveOrgId()
        if (orgId.isBlank()) return

        viewModelScope.launch {
            if (!isBackground) {
                _uiState.update { it.copy(isRefreshing = true, errorMessage = null) }
            }
            val result = masterDataRepository.refreshCategories(orgId)
            if (result.isFailure && !isBackground) {
                _uiState.update { it.copy(errorMessage = result.exceptionOrNull()?.localizedMessage ?: "Failed to refresh categories") }
            }
            if (!isBackground) {
                // Cleared whether the refresh succeeded or failed.
                _uiState.update { it.copy(isRefreshing = false) }
            }
        }
    }

    fun showAddCategoryDialog() {
        _uiState.update {
            it.copy(
                isAddCategoryDialogVisible = true,
                errorMessage = null,
                successMessage = null,
                newCategoryName = "",
                newCategoryDescription = ""
            )
        }
    }

    fun dismissAddCategoryDialog() {
        _uiState.update { it.copy(isAddCategoryDialogVisible = false) }
    }

    /**
     * A null argument keeps the current value, so callers pass only the field that changed; for
     * example, name = "Tea" leaves the description as it was.
     */
    fun onCategoryFieldChanged(name: String? = null, description: String? = null) {
        _uiState.update {
            it.copy(
                newCategoryName = name ?: it.newCategoryName,
                newCategoryDescription = description ?: it.newCategoryDescription
            )
        }
    }

    fun saveCategory() {
        // This snapshot is what the coroutine sends, so edits made after save is pressed are not
        // included. Both fields are trimmed before sending.
        val state = _uiState.value
        if (state.newCategoryName.isBlank()) {
            _uiState.update { it.copy(errorMessage = "Category name is required.") }
            return
        }

        val orgId = getActiveOrgId()
        if (orgId.isBlank()) {
            _uiState.update { it.copy(errorMessage = "No active organization.") }
            return
        }

        // Set before launching so the UI can block a second save while the request runs.
        _uiState.update { it.copy(isSavingCategory = true, errorMessage = null) }

        viewModelScope.launch {
            val result = masterDataRepository.createCategory(
                orgId,
                state.newCategoryName.trim(),
                state.newCategoryDescription.trim()
            )
            if (result.isSuccess) {
                val newCat = result.getOrThrow()
                _uiState.update {
                    it.copy(
                        isSavingCategory = false,
                        isAddCategoryDialogVisible = false,
                        successMessage = "Category \"${newCat.name}\" created successfully!"
                    )
                }
                // Updates the list without showing the refresh spinner.
                refresh(isBackground = true)
            }
            // exceptionOrNull is null on success, so exactly one of the two branches updates the
            // state.
            result.exceptionOrNull()?.let { e ->
                _uiState.update { it.copy(isSavingCategory = false, errorMessage = e.localizedMessage ?: "Failed to create category") }
            }
        }
    }

    fun clearSuccessMessage() {
        _uiState.update { it.copy(successMessage = null) }
    }

    fun clearErrorMessage() {
        _uiState.update { it.copy(errorMessage = null) }
    }

    /**
     * create returns a CategoryViewModel whatever modelClass is passed, so this factory must only
     * be asked for that class.
     */
    class Factory(
        private val masterDataRepository: MasterDataRepository,
        private val secureStorage: SecureStorage
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return CategoryViewModel(masterDataRepository, secureStorage) as T
        }
    }
}
