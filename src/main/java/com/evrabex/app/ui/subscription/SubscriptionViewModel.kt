/*
 * Runs the subscription screen for the organization id held in SecureStorage, with all screen data
 * in one SubscriptionUiState flow. loadUsage fetches usage, plans, invoices and the current
 * subscription in parallel. The remaining actions start hosted checkout, submit manual
 * transaction-ID payments, cancel or reactivate, each through OperationsRepository in
 * viewModelScope, with isWorking set until the result is written back. Successful manual payments,
 * cancellations and reactivations call loadUsage again to refresh. Each method that calls the
 * repository returns silently when no active organization id is stored.
 */
package com.evrabex.app.ui.subscription

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.evrabex.app.data.local.SecureStorage
import com.evrabex.app.domain.model.BillingCycle
import com.evrabex.app.domain.model.BillingInvoice
import com.evrabex.app.domain.model.BillingPlan
import com.evrabex.app.domain.model.ManualPaymentProvider
import com.evrabex.app.domain.repository.OperationsRepository
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class SubscriptionViewModel(
    private val operationsRepository: OperationsRepository,
    private val secureStorage: SecureStorage
) : ViewModel() {

    /**
     * Single state holder; every write goes through update, so the concurrent coroutines launched
     * below merge their changes instead of overwriting each other.
     */
    private val _uiState = MutableStateFlow(SubscriptionUiState())
    val uiState: StateFlow<SubscriptionUiState> = _uiState.asStateFlow()

    init {
        // Loads at construction; with no stored organization id nothing is fetched and the state
        // stays at its defaults.
        loadUsage()
    }

    /**
     * Starts usage, plans and invoices as async children and fetches the subscription directly in
     * the parent coroutine, so all four requests overlap; the awaits only begin after the
     * subscription call returns.
     */
    fun loadUsage() {
        val orgId = secureStorage.getActiveOrganizationId() ?: return
        _uiState.update { it.copy(isLoading = true, errorMessage = null) }
        viewModelScope.launch {
            val usageDeferred = async { operationsRepository.getUsage(orgId) }
            val plansDeferred = async { operationsRepository.getPlans() }
            val invoicesDeferred = async { operationsRepository.getBillingInvoices(orgId) }
            val subscriptionResult = operationsRepository.getCurrentSubscription(orgId)

            val usageResult = usageDeferred.await()
            val plansResult = plansDeferred.await()
            val invoicesResult = invoicesDeferred.await()

            // Failed parts keep their previous values
            _uiState.update {
                // Only a subscription failure surfaces as errorMessage; for example, if plans fail
                // but the subscription succeeds, errorMessage becomes null and the old plans list
                // stays on screen.
                it.copy(
                    isLoading = false,
                    usage = usageResult.getOrDefault(it.usage),
                    plans = plansResult.getOrDefault(it.plans),
                    invoices = invoicesResult.getOrDefault(it.invoices),
                    subscription = subscriptionResult.getOrNull() ?: it.subscription,
                    errorMessage = subscriptionResult.exceptionOrNull()?.message
                )
            }
        }
    }

    /**
     * The chosen cycle is read later by payPlanWithPerPay and startManualPlanPayment rather than
     * passed in by the caller.
     */
    fun selectCycle(cycle: BillingCycle) {
        _uiState.update { it.copy(cycle = cycle) }
    }

    fun isCurrentPlan(plan: BillingPlan): Boolean {
        val sub = _uiState.value.subscription ?: return false
        // Plan codes compare ignoring case, so a subscription code "PRO" matches plan code "pro";
        // before a subscription loads this is always false.
        return sub.planCode.equals(plan.code, ignoreCase = true)
    }

    // ── PerPay Checkout ──
    fun payPlanWithPerPay(plan: BillingPlan) {
        val orgId = secureStorage.getActiveOrganizationId() ?: return
        _uiState.update { it.copy(isWorking = true) }
        viewModelScope.launch {
            // Uses the cycle in state when the request is sent; failures go to message, not
            // errorMessage or manualError.
            operationsRepository.startPlanCheckout(orgId, plan.code, _uiState.value.cycle)
                .onSuccess { session ->
                    _uiState.update { it.copy(isWorking = false, checkoutUrl = session.checkoutUrl) }
                }
                .onFailure { ex ->
                    _uiState.update { it.copy(isWorking = false, message = ex.message) }
                }
        }
    }

    fun payInvoiceWithPerPay(invoice: BillingInvoice) {
        val orgId = secureStorage.getActiveOrganizationId() ?: return
        _uiState.update { it.copy(isWorking = true) }
        viewModelScope.launch {
            operationsRepository.startInvoiceCheckout(orgId, invoice.id)
                .onSuccess { session ->
                    _uiState.update { it.copy(isWorking = false, checkoutUrl = session.checkoutUrl) }
                }
                .onFailure { ex ->
                    _uiState.update { it.copy(isWorking = false, message = ex.message) }
                }
        }
    }

    /**
     * Clears checkoutUrl so it acts as a one-shot value and replaces it with a fixed status
     * message.
     */
    fun onCheckoutOpened() {
        _uiState.update { it.copy(checkoutUrl = null, message = "পেমেন্ট শেষ করে অ্যাপে ফিরে এলে স্ট্যাটাস আপডেট হবে") }
    }

    // ── Manual Payment ──
    fun startManualPlanPayment(plan: BillingPlan) {
        // Captures the current cycle into the target, so changing the cycle afterwards does not
        // alter this payment; the provider chosen earlier is kept.
        _uiState.update {
            it.copy(
                manualTarget = ManualPaymentTarget.Plan(plan, it.cycle),
                manualTransactionId = "",
                manualError = null
            )
        }
    }

    fun startManualInvoicePayment(invoice: BillingInvoice) {
        _uiState.update {
            it.copy(
                manualTarget = ManualPaymentTarget.Invoice(invoice),
                manualTransactionId = "",
                manualError = null
            )
        }
    }

    fun onManualProviderChange(provider: ManualPaymentProvider) {
        _uiState.update { it.copy(manualProvider = provider) }
    }

    fun onManualTransactionIdChange(text: String) {
        _uiState.update { it.copy(manualTransactionId = text, manualError = null) }
    }

    /**
     * Only clears the target; the typed transaction id and error are reset by the next start call
     * instead.
     */
    fun dismissManualPayment() {
        _uiState.update {
            it.copy(
                manualTarget = null
            )
        }
    }

    /**
     * Target, transaction id and provider are read once here, so edits made after submitting do
     * not change the request.
     */
    fun submitManualPayment() {
        val orgId = secureStorage.getActiveOrganizationId() ?: return
        val target = _uiState.value.manualTarget ?: return
        val txId = _uiState.value.manualTransactionId
        val provider = _uiState.value.manualProvider
        // Whitespace-only input such as "  " sets a fixed manualError and sends nothing.
        if (txId.isBlank()) {
            _uiState.update { it.copy(manualError = "ট্রানজেকশন আইডি লিখুন") }
            return
        }
        _uiState.update { it.copy(isWorking = true, manualError = null) }
        viewModelScope.launch {
            val result = when (target) {
                is ManualPaymentTarget.Plan -> operationsRepository.submitManualPlanPayment(
                    orgId, target.plan.code, target.cycle, provider, txId
                )
                is ManualPaymentTarget.Invoice -> operationsRepository.submitManualInvoicePayment(
                    orgId, target.invoice.id, provider, txId
                )
            }
            // Clearing manualTarget closes the manual payment form before refreshing the screen
            // data.
            result.onSuccess {
                _uiState.update {
                    it.copy(
                        isWorking = false,
                        manualTarget = null,
                        message = "ট্রানজেকশন আইডি জমা হয়েছে। যাচাইয়ের পর প্ল্যান চালু হবে, ততক্ষণ ইনভয়েস PENDING থাকবে।"
                    )
                }
                loadUsage()
            }.onFailure { ex ->
                _uiState.update { it.copy(isWorking = false, manualError = ex.message) }
            }
        }
    }

    // ── Cancel / Reactivate ──
    fun showCancelDialog() {
        _uiState.update { it.copy(isCancelDialogVisible = true) }
    }

    fun dismissCancelDialog() {
        _uiState.update { it.copy(isCancelDialogVisible = false) }
    }

    fun cancelSubscription(reason: String) {
        val orgId = secureStorage.getActiveOrganizationId() ?: return
        _uiState.update { it.copy(isWorking = true) }
        viewModelScope.launch {
            // Success and failure both hide the dialog, so a failure is reported only through
            // message.
            operationsRepository.cancelSubscription(orgId, reason)
                .onSuccess {
                    _uiState.update {
                        it.copy(
                            isWorking = false,
                            isCancelDialogVisible = false,
                            message = "মেয়াদ শেষে সাবস্ক্রিপশন বন্ধ হবে"
                        )
                    }
                    loadUsage()
                }
                .onFailure { ex ->
                    _uiState.update { it.copy(isWorking = false, isCancelDialogVisible = false, message = ex.message) }
                }
        }
    }

    fun reactivate() {
        val orgId = secureStorage.getActiveOrganizationId() ?: return
        _uiState.update { it.copy(isWorking = true) }
        viewModelScope.launch {
            operationsRepository.reactivateSubscription(orgId)
                .onSuccess {
                    _uiState.update { it.copy(isWorking = false, message = "সাবস্ক্রিপশন আবার চালু হয়েছে") }
                    loadUsage()
                }
                .onFailure { ex ->
                    _uiState.update { it.copy(isWorking = false, message = ex.message) }
                }
        }
    }

    /**
     * Clears only message; errorMessage and manualError are cleared by their own flows.
     */
    fun consumeMessage() {
        _uiState.update { it.copy(message = null) }
    }

    /**
     * Builds a SubscriptionViewModel whatever modelClass is requested, passing the same repository
     * and storage instances.
     */
    class Factory(
        private val operationsRepository: OperationsRepository,
        private val secureStorage: SecureStorage
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return SubscriptionViewModel(operationsRepository, secureStorage) as T
        }
    }
}
