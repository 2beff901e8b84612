/*
 * Drives the sale-detail screen. It loads one sale for the active organization into a single state
 * flow and runs the cancel and return actions against the operations repository. Each action first
 * reads the organization id from secure storage and does nothing if none is set. A successful
 * cancel or return reloads the sale so the screen reflects the result. Returns are validated
 * locally and sent with an idempotency key that is reused while the identical request is retried.
 */
package com.evrabex.app.ui.sales

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.evrabex.app.data.local.SecureStorage
import com.evrabex.app.domain.model.ReturnSettlement
import com.evrabex.app.domain.repository.OperationsRepository
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * newIdempotencyKey is called only when a request differs from the pending one. The default
 * returns a random UUID string.
 */
class SaleDetailViewModel(
    private val saleId: String,
    private val operationsRepository: OperationsRepository,
    private val secureStorage: SecureStorage,
    private val newIdempotencyKey: () -> String = { UUID.randomUUID().toString() },
) : ViewModel() {

    private val _uiState = MutableStateFlow(SaleDetailUiState())
    val uiState: StateFlow<SaleDetailUiState> = _uiState.asStateFlow()

    // Key of the last unconfirmed return request, reused while the same request is sent again.
    private var pendingReturnKey: Pair<Triple<Map<String, Double>, ReturnSettlement, String>, String>? = null

    init {
        load()
    }

    fun load() {
        // With no active organization, the method returns before touching state, so isLoading is
        // left unchanged.
        val orgId = secureStorage.getActiveOrganizationId() ?: return
        _uiState.update { it.copy(isLoading = true, errorMessage = null) }
        viewModelScope.launch {
            operationsRepository.getSaleDetail(orgId, saleId)
                .onSuccess { sale -> _uiState.update { it.copy(isLoading = false, sale = sale) } }
                .onFailure { e -> _uiState.update { it.copy(isLoading = false, errorMessage = e.message) } }
        }
    }

    fun showCancelDialog() = _uiState.update { it.copy(isCancelDialogVisible = true) }
    fun dismissCancelDialog() = _uiState.update { it.copy(isCancelDialogVisible = false) }

    fun cancelSale(reason: String) {
        val orgId = secureStorage.getActiveOrganizationId() ?: return
        _uiState.update { it.copy(isWorking = true) }
        viewModelScope.launch {
            operationsRepository.cancelSale(orgId, saleId, reason)
                .onSuccess {
                    _uiState.update {
                        it.copy(
                            isWorking = false,
                            isCancelDialogVisible = false,
                            message = "বিক্রি বাতিল হয়েছে",
                        )
                    }
                    // The reload refreshes the sale but does not touch message, so the
                    // confirmation stays in state until consumeMessage clears it.
                    load()
                }
                .onFailure { e ->
                    _uiState.update { it.copy(isWorking = false, isCancelDialogVisible = false, message = e.message) }
                }
        }
    }

    /** খাতার গ্রাহক থাকলে সব সেটেলমেন্ট, নইলে শুধু নগদ ফেরত। */
    fun availableSettlements(): List<ReturnSettlement> =
        if (_uiState.value.sale?.customerId != null) ReturnSettlement.entries
        else listOf(ReturnSettlement.CASH_REFUND)

    // Opening the dialog clears old input and errors. It preselects khata credit only when the
    // sale has a customer, in line with availableSettlements.
    fun showReturnDialog() {
        _uiState.update {
            it.copy(
                isReturnDialogVisible = true,
                returnQuantities = emptyMap(),
                returnError = null,
                settlement = if (it.sale?.customerId != null) ReturnSettlement.KHATA_CREDIT
                else ReturnSettlement.CASH_REFUND,
            )
        }
    }

    fun dismissReturnDialog() = _uiState.update { it.copy(isReturnDialogVisible = false, returnError = null) }

    fun onReturnQuantityChange(saleItemId: String, text: String) =
        _uiState.update { it.copy(returnQuantities = it.returnQuantities + (saleItemId to text), returnError = null) }

    fun onSettlementChange(settlement: ReturnSettlement) =
        _uiState.update { it.copy(settlement = settlement) }

    /**
     * ফেরত quantity ভ্যালিডেশন — returnable limit (`returnableQuantity`) ও অবৈধ ইনপুট UI-তেই
     * ঠেকানো। ফাঁকা ইনপুট = এই লাইনে ফেরত নেই।
     */
    internal fun validatedReturnQuantities(state: SaleDetailUiState): Result<Map<String, Double>> {
        val sale = state.sale ?: return Result.failure(IllegalStateException("বিক্রির তথ্য নেই"))
        val result = mutableMapOf<String, Double>()
        for (line in sale.lines) {
            // A line that is missing from the map, or holds only whitespace, means nothing is
            // returned for that line.
            val raw = state.returnQuantities[line.saleItemId]?.trim().orEmpty()
            if (raw.isEmpty()) continue
            val qty = raw.toDoubleOrNull()
                ?: return Result.failure(IllegalArgumentException("${line.productName}: সঠিক সংখ্যা লিখুন"))
            if (qty < 0) {
                return Result.failure(IllegalArgumentException("${line.productName}: পরিমাণ ঋণাত্মক হতে পারে না"))
            }
            if (qty > line.returnableQuantity) {
                return Result.failure(
                    IllegalArgumentException(
                        "${line.productName}: সর্বোচ্চ ${line.returnableQuantity} ফেরত নেওয়া যাবে",
                    ),
                )
            }
            // A zero quantity passes the checks but is dropped. With returnable 3 for line A and 2
            // for B, inputs "2" and "0" give {A=2.0}. Inputs "0" and "" leave the map empty, which
            // fails below.
            if (qty > 0) result[line.saleItemId] = qty
        }
        if (result.isEmpty()) {
            return Result.failure(IllegalArgumentException("অন্তত একটি পণ্যের ফেরতের পরিমাণ দিন"))
        }
        return Result.success(result)
    }

    fun submitReturn(reason: String) {
        val orgId = secureStorage.getActiveOrganizationId() ?: return
        val state = _uiState.value
        // This blocks a second submit while a request is in flight. Validation errors go to the
        // dialog and nothing is sent.
        if (state.isWorking) return
        val validated = validatedReturnQuantities(state)
        validated.exceptionOrNull()?.let { e ->
            _uiState.update { it.copy(returnError = e.message) }
            return
        }
        val quantities = validated.getOrThrow()
        val settlement = state.settlement
        val request = Triple(quantities, settlement, reason)
        // The pending key is reused only when the quantities, settlement and reason equal those of
        // the last unconfirmed request, compared by content. Any change creates a new key and
        // replaces the pending one. The key is cleared on success and kept on failure, so
        // resubmitting the same return after an error sends the same key.
        val idempotencyKey = pendingReturnKey?.takeIf { it.first == request }?.second
            ?: newIdempotencyKey().also { pendingReturnKey = request to it }
        _uiState.update { it.copy(isWorking = true, returnError = null) }
        viewModelScope.launch {
            operationsRepository.returnSaleItems(
                organizationId = orgId,
                saleId = saleId,
                quantities = quantities,
                settlement = settlement,
                reason = reason,
                idempotencyKey = idempotencyKey,
            ).onSuccess { returned ->
                pendingReturnKey = null
                // When present, the return number is appended to the success message in
                // parentheses.
                val number = returned.returnNumber?.let { " ($it)" } ?: ""
                _uiState.update {
                    it.copy(isWorking = false, isReturnDialogVisible = false, message = "ফেরত নেওয়া হয়েছে$number")
                }
                load()
            }.onFailure { e ->
                _uiState.update { it.copy(isWorking = false, returnError = e.message) }
            }
        }
    }

    fun consumeMessage() = _uiState.update { it.copy(message = null) }

    // The factory passes only the id, repository and storage, so created instances use the default
    // UUID key generator. The unchecked cast assumes the caller requested SaleDetailViewModel.
    class Factory(
        private val saleId: String,
        private val operationsRepository: OperationsRepository,
        private val secureStorage: SecureStorage,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            SaleDetailViewModel(saleId, operationsRepository, secureStorage) as T
    }
}
