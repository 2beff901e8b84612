/*
 * Immutable screen state for a customer khata: the loaded account and payments, payment dialog
 * inputs, branch choice and the sale a payment targets.
 */
package com.evrabex.app.ui.khata

import com.evrabex.app.domain.model.AppPaymentMethod
import com.evrabex.app.domain.model.Branch
import com.evrabex.app.domain.model.CustomerKhata
import com.evrabex.app.domain.model.PaymentRecord
import java.util.UUID

data class KhataUiState(
    val isLoading: Boolean = false,
    val khata: CustomerKhata? = null,
    val payments: List<PaymentRecord> = emptyList(),
    val errorMessage: String? = null,
    val isPaymentDialogVisible: Boolean = false,
    val isSubmittingPayment: Boolean = false,
    val paymentSuccessMessage: String? = null,
    val paymentAmount: String = "",
    val selectedMethod: AppPaymentMethod = AppPaymentMethod.CASH,
    val paymentReference: String = "",
    val paymentNote: String = "",
    val activeIdempotencyKey: String = UUID.randomUUID().toString(),
    val branches: List<Branch> = emptyList(),
    val selectedBranchId: String? = null,
    val selectedSaleId: String? = null,
    val selectedSaleEntryNumber: String? = null
)
