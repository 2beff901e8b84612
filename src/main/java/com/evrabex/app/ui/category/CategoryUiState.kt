/*
 * Holds the immutable state for category search, refresh, the add-category dialog and its
 * messages, defaulting to an idle, empty screen.
 */
package com.evrabex.app.ui.category

/**
 * As a data class, each change is made with copy, which keeps the fields not named.
 */
data class CategoryUiState(
    val searchQuery: String = "",
    val isRefreshing: Boolean = false,
    val isAddCategoryDialogVisible: Boolean = false,
    val isSavingCategory: Boolean = false,
    val errorMessage: String? = null,
    val successMessage: String? = null,
    val newCategoryName: String = "",
    val newCategoryDescription: String = ""
)
