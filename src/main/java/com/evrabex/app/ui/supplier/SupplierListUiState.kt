/*
 * Holds one immutable snapshot of a supplier list screen: the loaded suppliers, search text,
 * loading and error status, and the add-supplier dialog's visibility, saving flag and form inputs.
 */
package com.evrabex.app.ui.supplier

import com.evrabex.app.domain.model.Supplier

/**
 * Every new-supplier field is raw text, so the opening balance starts as the string "0" and can
 * hold input that is not a valid number.
 */
data class SupplierListUiState(
    val isLoading: Boolean = false,
    val suppliers: List<Supplier> = emptyList(),
    val searchQuery: String = "",
    val errorMessage: String? = null,
    val isAddSupplierDialogVisible: Boolean = false,
    val isSaving: Boolean = false,
    val newSupplierName: String = "",
    val newSupplierPhone: String = "",
    val newSupplierEmail: String = "",
    val newSupplierContactPerson: String = "",
    val newSupplierAddress: String = "",
    val newSupplierOpeningBalance: String = "0"
)
