/*
 * Loads one financial report at a time for the active organization and exposes it as a state flow.
 * Construction and every tab or period change call load, which cancels any earlier request, marks
 * loading and asks the repository for the current tab's report. The report is stored in that tab's
 * slot before the loading flag is cleared.
 */
package com.evrabex.app.ui.report

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.evrabex.app.data.local.SecureStorage
import com.evrabex.app.domain.repository.OperationsRepository

import java.time.LocalDate

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * today is a function so the date range is computed each time load runs; the factory leaves it at
 * its default.
 */
class FinancialReportsViewModel(
    private val operationsRepository: OperationsRepository,
    private val secureStorage: SecureStorage,
    private val today: () -> LocalDate = { LocalDate.now() },
) : ViewModel() {

    private val _uiState = MutableStateFlow(FinancialReportsUiState())
    val uiState: StateFlow<FinancialReportsUiState> = _uiState.asStateFlow()

    // Only the most recent request is kept, so a new load can cancel the one in flight.
    private var loadJob: Job? = null

    init {
        load()
    }

    fun selectTab(tab: FinancialReportTab) {
        _uiState.update { it.copy(tab = tab) }
        load()
    }

    fun selectPeriod(period: ReportPeriod) {
        _uiState.update { it.copy(period = period) }
        load()
    }

    fun load() {
        // Without an active organization nothing is requested, and the state, including isLoading,
        // is left as it was.
        val orgId = secureStorage.getActiveOrganizationId() ?: return
        // The tab and range come from this snapshot, so a later change takes effect only through
        // its own load call.
        val state = _uiState.value
        val range = state.period.toRange(today())

        _uiState.update { it.copy(isLoading = true, errorMessage = null) }
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            val error: Throwable? = when (state.tab) {
                FinancialReportTab.PROFIT_LOSS ->
                    operationsRepository.getProfitLoss(orgId, range).fold(
                        onSuccess = { r -> _uiState.update { it.copy(profitLoss = r) }; null },
                        onFailure = { it },
                    )

                FinancialReportTab.PRODUCT_PROFIT ->
                    operationsRepository.getProductProfitability(orgId, range).fold(
                        onSuccess = { r -> _uiState.update { it.copy(productProfit = r) }; null },
                        onFailure = { it },
                    )

                FinancialReportTab.PURCHASES ->
                    operationsRepository.getPurchasesReport(orgId, range).fold(
                        onSuccess = { r -> _uiState.update { it.copy(purchases = r) }; null },
                        onFailure = { it },
                    )

                FinancialReportTab.EXPENSES ->
                    operationsRepository.getExpensesReport(orgId, range).fold(
                        onSuccess = { r -> _uiState.update { it.copy(expenses = r) }; null },
                        onFailure = { it },
                    )

                // The inventory report takes no range, so the period does not change what is
                // requested, though a period change still reloads it.
                FinancialReportTab.INVENTORY ->
                    operationsRepository.getInventoryReport(orgId).fold(
                        onSuccess = { r -> _uiState.update { it.copy(inventory = r) }; null },
                        onFailure = { it },
                    )
            }

            // A superseded request leaves the state to the newer one.
            if (!isActive) return@launch
            // Runs after success or failure, so isLoading ends false; a success clears any
            // earlier error message.
            _uiState.update { it.copy(isLoading = false, errorMessage = error?.message) }
        }
    }

    class Factory(
        private val operationsRepository: OperationsRepository,
        private val secureStorage: SecureStorage,
    ) : ViewModelProvider.Factory {
        /**
         * create ignores modelClass and always builds this view model, so the cast holds only when
         * that class is requested.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            FinancialReportsViewModel(operationsRepository, secureStorage) as T
    }
}
