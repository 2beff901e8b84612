/*
 * Builds and holds the state for a capital screen: a summary of cash and bank balances, inventory
 * value, customer and supplier dues, net profit and capital journal entries, plus a dialog for
 * recording a fund entry. load pulls reports from both repositories in parallel and writes one
 * combined snapshot into the state flow. The dialog setters edit fields in that same state, and
 * saveFund reads them back to post a two-line journal entry. After a successful post, load runs
 * again so the summary includes the new entry.
 */
package com.evrabex.app.ui.capital

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.evrabex.app.data.local.SecureStorage
import com.evrabex.app.domain.model.JournalLineInput
import com.evrabex.app.domain.repository.FinanceRepository
import com.evrabex.app.domain.repository.OperationsRepository
import com.evrabex.app.domain.repository.ReportRange
import java.math.BigDecimal
import java.util.UUID
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Loads the capital summary and posts fund entries. newIdempotencyKey is injectable; by default it
 * returns a random UUID for each new entry.
 */
class CapitalViewModel(
    private val operationsRepository: OperationsRepository,
    private val financeRepository: FinanceRepository,
    private val secureStorage: SecureStorage,
    private val newIdempotencyKey: () -> String = { UUID.randomUUID().toString() },
) : ViewModel() {
    // Single source of UI state; every method changes it through update, so each change is a copy
    // of the previous snapshot.
    private val _uiState = MutableStateFlow(CapitalUiState())
    val uiState: StateFlow<CapitalUiState> = _uiState.asStateFlow()

    // Key of the last unconfirmed fund entry, reused while the same entry is sent again.
    private var pendingFundKey: Pair<List<JournalLineInput>, String>? = null

    // Loads as soon as the view model is created, so the screen does not need to request the first
    // load.
    init { load() }

    fun load() {
        // With no active organization, load does nothing and the state stays at its previous
        // values.
        val orgId = secureStorage.getActiveOrganizationId() ?: return
        _uiState.update { it.copy(isLoading = true, errorMessage = null) }
        viewModelScope.launch {
            // These four requests run concurrently, while the account list is awaited inline
            // because the balance lookups below need it first.
            val inventory = async { operationsRepository.getInventoryReport(orgId) }
            val outstanding = async { operationsRepository.getOutstandingReport(orgId) }
            val profit = async { operationsRepository.getProfitLoss(orgId, ReportRange()) }
            val journals = async { financeRepository.getJournalEntries(orgId, page = 1, limit = 50) }
            val accountsResult = operationsRepository.listAccounts(orgId)
            // A failed account list becomes empty, so cash and bank totals to zero and both fund
            // accounts are missing in saveFund.
            val accounts = accountsResult.getOrNull().orEmpty()
            // Cash on hand is the summed balance of all active cash and bank accounts
            val cashAccounts = accounts.filter {
                it.isActive && (it.category.equals("CASH", true) || it.category.equals("BANK", true))
            }
            val balances = cashAccounts.map { account ->
                async { operationsRepository.getAccountBalance(orgId, account.id) }
            }.awaitAll()
            // Failed balance lookups are skipped rather than failing the total; for example,
            // balances of 100 and 250 with one failed lookup give 350.
            val cashAndBank = balances.mapNotNull { it.getOrNull()?.balance }.fold(BigDecimal.ZERO) { acc, value -> acc + value }
            // Each failed report falls back to zero, and these failures do not set errorMessage.
            val inventoryValue = inventory.await().getOrNull()?.estimatedValue ?: BigDecimal.ZERO
            val receivables = outstanding.await().getOrNull()?.customerOutstanding ?: BigDecimal.ZERO
            val payables = outstanding.await().getOrNull()?.supplierOutstanding ?: BigDecimal.ZERO
            val netProfit = profit.await().getOrNull()?.netProfit ?: BigDecimal.ZERO
            // Only the 50 entries on page 1 are filtered, so older capital entries are not listed.
            val journalEntries = journals.await().getOrNull().orEmpty().filter { CapitalAccounts.isCapitalEntry(it) }
            _uiState.update {
                it.copy(
                    isLoading = false,
                    cashAndBank = cashAndBank,
                    inventoryValue = inventoryValue,
                    customerDue = receivables,
                    supplierDue = payables,
                    netProfit = netProfit,
                    accounts = accounts,
                    capitalEntries = journalEntries,
                    errorMessage = accountsResult.exceptionOrNull()?.message,
                )
            }
        }
    }

    // Clears amount, note and error but keeps the method and source chosen last time.
    fun showFundDialog() { _uiState.update { it.copy(isFundDialogVisible = true, fundAmount = "", fundNote = "", fundError = null) } }
    fun dismissFundDialog() { _uiState.update { it.copy(isFundDialogVisible = false) } }
    fun onFundAmountChange(v: String) { _uiState.update { it.copy(fundAmount = v, fundError = null) } }
    fun onFundMethodChange(v: FundMethod) { _uiState.update { it.copy(fundMethod = v) } }
    fun onFundSourceChange(v: FundSource) { _uiState.update { it.copy(fundSource = v) } }
    fun onFundNoteChange(v: String) { _uiState.update { it.copy(fundNote = v) } }

    fun saveFund() {
        val orgId = secureStorage.getActiveOrganizationId() ?: return
        val state = _uiState.value
        // Rejects blank, non-numeric, zero and negative input; for example, " 1500.50 " is
        // accepted as 1500.50, while "0" or "-5" sets the error.
        val amount = state.fundAmount.trim().toBigDecimalOrNull()?.takeIf { it > BigDecimal.ZERO } ?: run {
            _uiState.update { it.copy(fundError = "সঠিক টাকার পরিমাণ লিখুন") }
            return
        }
        val debit = CapitalAccounts.debitAccount(state.accounts, state.fundMethod)
        val credit = CapitalAccounts.creditAccount(state.accounts, state.fundSource)
        if (debit == null || credit == null) {
            _uiState.update { it.copy(fundError = "নগদ/ব্যাংক অথবা মূলধন/দায় হিসাব পাওয়া যায়নি। আগে হিসাবের তালিকায় যোগ করুন।") }
            return
        }
        val desc = CapitalAccounts.description(state.fundSource, state.fundNote)
        // The debit line and the credit line carry the same amount, so the entry balances.
        val lines = listOf(
            JournalLineInput(debit.id, amount, BigDecimal.ZERO, desc),
            JournalLineInput(credit.id, BigDecimal.ZERO, amount, desc),
        )
        // A retry whose lines equal the pending ones reuses that key; for example, resending 500
        // after a failure keeps the key, but changing it to 600 creates a new key and replaces the
        // pending pair.
        val idempotencyKey = pendingFundKey?.takeIf { it.first == lines }?.second
            ?: newIdempotencyKey().also { pendingFundKey = lines to it }
        _uiState.update { it.copy(isSaving = true, fundError = null) }
        viewModelScope.launch {
            operationsRepository.postJournalEntry(
                organizationId = orgId,
                branchId = null,
                description = desc,
                lines = lines,
                idempotencyKey = idempotencyKey,
            ).onSuccess { entryNumber ->
                pendingFundKey = null
                // Clearing the pending key on success means an identical later entry gets a fresh
                // key, and load refreshes the summary with the posted entry.
                _uiState.update { it.copy(isFundDialogVisible = false, message = "তহবিল জমা হয়েছে ($entryNumber)", isSaving = false) }
                load()
            }.onFailure { e -> _uiState.update { it.copy(fundError = e.message, isSaving = false) } }
        }
    }

    // Clears the one-time success message once the UI has shown it.
    fun consumeMessage() { _uiState.update { it.copy(message = null) } }

    // Builds the view model with its default key generator, so each new entry gets a random UUID.
    class Factory(
        private val operationsRepository: OperationsRepository,
        private val financeRepository: FinanceRepository,
        private val secureStorage: SecureStorage,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            CapitalViewModel(operationsRepository, financeRepository, secureStorage) as T
    }
}
