/*
 * Immutable state for the screen that shows and renames the active organization.
 */
package com.evrabex.app.ui.organization

import com.evrabex.app.domain.model.OrganizationProfile

data class OrganizationSettingsUiState(
    val isLoading: Boolean = false,
    val organization: OrganizationProfile? = null,
    val nameInput: String = "",
    val isSaving: Boolean = false,
    val errorMessage: String? = null,
    val message: String? = null
) {
    /**
     * False before loading; blank input, or a name that differs only by surrounding spaces, counts
     * as unchanged.
     */
    val hasChanges: Boolean
        get() = organization != null && nameInput.trim() != organization.name && nameInput.isNotBlank()
}
