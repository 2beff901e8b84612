/*
 * Holds the screen state for one customer's ledger and payment collection and exposes it as a
 * read-only StateFlow. Construction starts three independent loads: branches, the ledger and
 * payment history. Each load reads the active organization from secure storage and merges its
 * result into the shared state. A payment runs in a fixed order: showPaymentDialog prefills the
 * form and a fresh idempotency key, the change handlers edit fields, and submitPayment validates,
 * splits the amount across sales, calls the repository and reloads the ledger and payments on
 * success.
 */
package com.evrabex.app.ui.khata

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.evrabex.app.data.local.SecureStorage
import com.evrabex.app.domain.model.AppPaymentMethod
import com.evrabex.app.domain.repository.FinanceRepository
import com.evrabex.app.domain.repository.SalesRepository
import java.math.BigDecimal
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class KhataViewModel(
    val customerId: String,
    val customerName: String,
    private val financeRepository: FinanceRepository,
    private val salesRepository: SalesRepository,
    private val secureStorage: SecureStorage
) : ViewModel() {

    /**
     * Single source of screen state; every method changes it only through update with copy, so
     * results from concurrent coroutines are merged into the latest value.
     */
    private val _uiState = MutableStateFlow(KhataUiState())
    val uiState: StateFlow<KhataUiState> = _uiState.asStateFlow()

    /**
     * The three loads run in parallel and may finish in any order; without an organization only
     * loadKhata reports an error, the others return silently.
     */
    init {
        loadBranches()
        loadKhata()
        loadPayments()
    }

    fun loadBranches() {
        val orgId = secureStorage.getActiveOrganizationId() ?: return
        viewModelScope.launch {
            salesRepository.getBranches(orgId).onSuccess { branches ->
                val defaultBranch = branches.find { it.isDefault }?.id ?: branches.firstOrNull()?.id
                _uiState.update { it.copy(branches = branches, selectedBranchId = defaultBranch) }
            }
        }
    }

    fun loadKhata() {
        val orgId = secureStorage.getActiveOrganizationId()
        if (orgId == null) {
            _uiState.update { it.copy(errorMessage = "No active organization selected.") }
            return
        }
        // isLoading is set before the coroutine starts and cleared in both the success and failure
        // branches.
        _uiState.update { it.copy(isLoading = true, errorMessage = null) }
        viewModelScope.launch {
            financeRepository.getCustomerKhata(orgId, customerId).fold(
                onSuccess = { khata ->
                    _uiState.update { it.copy(isLoading = false, khata = khata) }
                },
                onFailure = { error ->
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = error.message ?: "Failed to load Khata"
                        )
                    }
                }
            )
        }
    }

    fun loadPayments() {
        val orgId = secureStorage.getActiveOrganizationId() ?: return
        viewModelScope.launch {
            // A failure is ignored here, so the previously loaded payments stay shown.
            financeRepository.getCustomerPayments(orgId, customerId).onSuccess { payments ->
                _uiState.update { it.copy(payments = payments) }
            }
        }
    }

    fun showPaymentDialog(saleId: String? = null, saleEntryNumber: String? = null, suggestedAmount: BigDecimal? = null) {
        // Without a suggested amount, the outstanding balance is used only when it is positive;
        // zero or negative leaves the field empty.
        val defaultAmount = suggestedAmount ?: _uiState.value.khata?.outstanding?.takeIf { it > BigDecimal.ZERO }
        _uiState.update { 
            // Whole amounts drop decimals (1500.00 becomes "1500"), others lose trailing zeros
            // (12.50 becomes "12.5"); each opening also gets a new idempotency key and clears old
            // messages.
            it.copy(
                isPaymentDialogVisible = true,
                paymentAmount = defaultAmount?.let { amt ->
                    if (amt.remainder(BigDecimal.ONE).compareTo(BigDecimal.ZERO) == 0) amt.toBigInteger().toString()
                    else amt.stripTrailingZeros().toPlainString()
                } ?: "",
                paymentReference = "",
                paymentNote = saleEntryNumber?.let { "Payment for $it" } ?: "",
                activeIdempotencyKey = UUID.randomUUID().toString(),
                selectedSaleId = saleId,
                selectedSaleEntryNumber = saleEntryNumber,
                errorMessage = null,
                paymentSuccessMessage = null
            )
        }
    }

    fun dismissPaymentDialog() {
        // Typed amount, reference, note and method are kept here but are reset by the next
        // showPaymentDialog.
        _uiState.update { it.copy(isPaymentDialogVisible = false, selectedSaleId = null, selectedSaleEntryNumber = null) }
    }

    fun onPaymentAmountChanged(amount: String) {
        _uiState.update { it.copy(paymentAmount = amount) }
    }

    fun onPaymentMethodChanged(method: AppPaymentMethod) {
        _uiState.update { it.copy(selectedMethod = method) }
    }

    fun onPaymentReferenceChanged(ref: String) {
        _uiState.update { it.copy(paymentReference = ref) }
    }

    fun onPaymentNoteChanged(note: String) {
        _uiState.update { it.copy(paymentNote = note) }
    }

    fun onBranchSelected(branchId: String) {
        _uiState.update { it.copy(selectedBranchId = branchId) }
    }

    fun submitPayment() {
        val state = _uiState.value
        // Blocks a second submit while one is in flight; the snapshot in state is used throughout,
        // so edits made during submission are ignored.
        if (state.isSubmittingPayment) return

        val orgId = secureStorage.getActiveOrganizationId()
        if (orgId == null) {
            _uiState.update { it.copy(errorMessage = "No active organization found.") }
            return
        }

        val branchId = state.selectedBranchId
        if (branchId == null) {
            _uiState.update { it.copy(errorMessage = "Please select a branch.") }
            return
        }

        val amountDouble = state.paymentAmount.toDoubleOrNull()
        // The text must parse both as a positive Double and, after trimming, as a BigDecimal
        // before it is used.
        if (amountDouble == null || amountDouble <= 0.0 || state.paymentAmount.trim().toBigDecimalOrNull() == null) {
            _uiState.update { it.copy(errorMessage = "Please enter a valid amount greater than 0.") }
            return
        }

        val maxDue = state.khata?.outstanding ?: BigDecimal.ZERO
        val amountBigDecimal = BigDecimal(state.paymentAmount.trim())
        // The cap applies only when a positive outstanding is known: with 500 due, 600 is
        // rejected; with no ledger loaded, any positive amount passes.
        if (maxDue > BigDecimal.ZERO && amountBigDecimal > maxDue) {
            _uiState.update { it.copy(errorMessage = "বকেয়া পরিমাণের (৳ $maxDue) চেয়ে বেশি জমা দেওয়া যাবে না।") }
            return
        }

        // Cleared again on every coroutine exit: empty allocations, success or failure.
        _uiState.update { it.copy(isSubmittingPayment = true, errorMessage = null) }

        viewModelScope.launch {
            // Build allocations
            var allocations = emptyList<Pair<String, BigDecimal>>()
            // A chosen sale receives the whole amount, whatever its own due is.
            if (state.selectedSaleId != null) {
                allocations = listOf(Pair(state.selectedSaleId, amountBigDecimal))
            } else {
                // If no specific sale is selected, we auto-allocate to unpaid sales of this customer
                val unpaidSalesResult = salesRepository.getSales(orgId, limit = 50, customerId = customerId)
                // Only the first 50 sales are fetched; a failed fetch is treated as having no
                // unpaid sales.
                val unpaidSales = unpaidSalesResult.getOrNull()?.filter { it.dueAmount > BigDecimal.ZERO } ?: emptyList()
                
                var pool = amountBigDecimal
                val localAllocations = mutableListOf<Pair<String, BigDecimal>>()
                
                // Fills sales greedily in repository order: 700 against dues 300 and 500 gives
                // 300, then 400, leaving the pool at zero.
                for (sale in unpaidSales) {
                    if (pool <= BigDecimal.ZERO) break
                    val due = sale.dueAmount
                    if (due > BigDecimal.ZERO) {
                        val allocated = pool.min(due)
                        localAllocations.add(Pair(sale.id, allocated))
                        pool = pool.subtract(allocated)
                    }
                }
                
                // Any surplus goes to the first allocation, so the allocations still add up to the
                // amount: 1000 against 300 and 500 becomes 500 and 500.
                if (pool > BigDecimal.ZERO && localAllocations.isNotEmpty()) {
                    // add overpayment to the first sale
                    val first = localAllocations[0]
                    localAllocations[0] = Pair(first.first, first.second.add(pool))
                } else if (localAllocations.isEmpty() && unpaidSales.isNotEmpty()) {
                    // Fallback: allocate the full amount to the first unpaid sale
                    localAllocations.add(Pair(unpaidSales[0].id, amountBigDecimal))
                }
                
                allocations = localAllocations
            }

            // Reached when no sale is selected and no unpaid sale was found, so no request is
            // sent.
            if (allocations.isEmpty()) {
                _uiState.update { it.copy(isSubmittingPayment = false, errorMessage = "এই কাস্টমারের কোনো বাকি সেল (Unpaid Sale) পাওয়া যায়নি।") }
                return@launch
            }

            // The key set when the dialog opened is sent, so a retry after a failure reuses it
            // because the failure branch does not replace it.
            val result = financeRepository.collectCustomerPayment(
                organizationId = orgId,
                branchId = branchId,
                customerId = customerId,
                amount = amountBigDecimal,
                method = state.selectedMethod.apiValue,
                reference = state.paymentReference,
                note = state.paymentNote,
                saleId = state.selectedSaleId,
                idempotencyKey = state.activeIdempotencyKey,
                allocations = allocations
            )

            // Success closes the dialog, rotates the key, clears the sale selection and reloads;
            // failure keeps the dialog open with its inputs.
            result.fold(
                onSuccess = { payment ->
                    _uiState.update {
                        it.copy(
                            isSubmittingPayment = false,
                            isPaymentDialogVisible = false,
                            paymentSuccessMessage = "Payment of ৳${payment.amount} recorded (${payment.paymentNumber})",
                            // Generate new idempotency key for next transaction
                            activeIdempotencyKey = UUID.randomUUID().toString(),
                            selectedSaleId = null,
                            selectedSaleEntryNumber = null
                        )
                    }
                    // Refresh ledger and payment history
                    loadKhata()
                    loadPayments()
                },
                onFailure = { error ->
                    _uiState.update {
                        it.copy(isSubmittingPayment = false, errorMessage = error.message ?: "Payment collection failed")
                    }
                }
            )
        }
    }

    /**
     * Carries the constructor arguments so the framework can build a KhataViewModel for a specific
     * customer.
     */
    class Factory(
        private val customerId: String,
        private val customerName: String,
        private val financeRepository: FinanceRepository,
        private val salesRepository: SalesRepository,
        private val secureStorage: SecureStorage
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // modelClass is not checked; a KhataViewModel is returned for any requested type, and
            // the suppressed cast allows this.
            return KhataViewModel(
                customerId, customerName, financeRepository, salesRepository, secureStorage
            ) as T
        }
    }
}
