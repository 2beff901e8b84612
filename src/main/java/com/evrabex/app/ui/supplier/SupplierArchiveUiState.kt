/*
 * Immutable snapshot of the archived-supplier screen: loading flag, supplier list and optional
 * error.
 */
package com.evrabex.app.ui.supplier

import com.evrabex.app.domain.model.SupplierProfile

data class SupplierArchiveUiState(
    val isLoading: Boolean = false,
    val suppliers: List<SupplierProfile> = emptyList(),
    val errorMessage: String? = null
)
