/*
 * Screen state for one purchase detail view, with loading, error, one-shot message, in-progress
 * and cancel-dialog flags.
 */
package com.evrabex.app.ui.purchase

import com.evrabex.app.domain.model.PurchaseDetail

data class PurchaseDetailUiState(
    val isLoading: Boolean = false,
    val purchase: PurchaseDetail? = null,
    val errorMessage: String? = null,
    val message: String? = null,
    val isWorking: Boolean = false,
    val isCancelDialogVisible: Boolean = false
)
