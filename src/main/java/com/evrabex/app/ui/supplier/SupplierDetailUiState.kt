/*
 * Single state object for the supplier detail screen. It combines the loaded supplier, its khata
 * and purchases with transient flags: separate error and info messages, saving progress, an
 * optional edit form and archive dialog visibility.
 */
package com.evrabex.app.ui.supplier

import com.evrabex.app.domain.model.PurchaseDetail
import com.evrabex.app.domain.model.SupplierKhata
import com.evrabex.app.domain.model.SupplierProfile

data class SupplierDetailUiState(
    val isLoading: Boolean = false,
    val supplier: SupplierProfile? = null,
    val khata: SupplierKhata? = null,
    val purchases: List<PurchaseDetail> = emptyList(),
    val errorMessage: String? = null,
    val message: String? = null,
    val isSaving: Boolean = false,
    val editForm: SupplierEditForm? = null,
    val isArchiveDialogVisible: Boolean = false
)
