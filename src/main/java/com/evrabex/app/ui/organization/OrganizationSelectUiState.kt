/*
 * Snapshot of organization selection: the loaded list, the active choice, loading and error state,
 * and whether a pick was made.
 */
package com.evrabex.app.ui.organization

import com.evrabex.app.domain.model.Organization

data class OrganizationSelectUiState(
    val organizations: List<Organization> = emptyList(),
    val activeOrganization: Organization? = null,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val isOrganizationSelected: Boolean = false,
)
