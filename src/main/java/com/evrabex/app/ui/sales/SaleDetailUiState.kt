/*
 * Holds the sale detail screen's state: the loaded sale, messages, the working flag and both
 * dialogs.
 */
package com.evrabex.app.ui.sales

import com.evrabex.app.domain.model.ReturnSettlement
import com.evrabex.app.domain.model.SaleDetail

/**
 * Return quantities are kept as text in a string-keyed map, and settlement defaults to a cash
 * refund.
 */
data class SaleDetailUiState(
    val isLoading: Boolean = false,
    val sale: SaleDetail? = null,
    val errorMessage: String? = null,
    val message: String? = null,
    val isWorking: Boolean = false,
    val isCancelDialogVisible: Boolean = false,
    val isReturnDialogVisible: Boolean = false,
    val returnQuantities: Map<String, String> = emptyMap(),
    val settlement: ReturnSettlement = ReturnSettlement.CASH_REFUND,
    val returnError: String? = null
)
