/*
 * Holds the Trial Balance screen's state in one StateFlow and fills it from the finance and sales
 * repositories for the organization ID read from secure storage. Creating the view model starts
 * both the branch list load and the report load. Changing the branch or the as-of date writes that
 * filter into state and then reloads. Each reload reads its filters from the current state and
 * cancels the previous report job. The nested Factory builds the view model from the same three
 * dependencies.
 */
package com.evrabex.app.ui.trialbalance

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.evrabex.app.data.local.SecureStorage
import com.evrabex.app.domain.model.TrialBalanceReport
import com.evrabex.app.domain.repository.FinanceRepository
import com.evrabex.app.domain.repository.SalesRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ViewModel for the Trial Balance screen.
 *
 * Features:
 *  - Loads the trial balance for the active organization
 *  - Optionally filters by branch and/or "as-of" date
 *  - Exposes a single TrialBalanceUiState StateFlow for the screen to observe
 */
class TrialBalanceViewModel(
    private val financeRepository: FinanceRepository,
    private val salesRepository: SalesRepository,
    private val secureStorage: SecureStorage
) : ViewModel() {

    private val _uiState = MutableStateFlow(TrialBalanceUiState())
    val uiState: StateFlow<TrialBalanceUiState> = _uiState.asStateFlow()

    /**
     * Only the report request is tracked here, so only report loads cancel each other; branch
     * loads run independently.
     */
    private var loadJob: Job? = null

    init {
        loadBranches()
        loadTrialBalance()
    }

    /** Fetch the list of branches; failures are ignored. */
    fun loadBranches() {
        // Without an organization this returns quietly, whereas loadTrialBalance reports an error
        // for the same case.
        val orgId = secureStorage.getActiveOrganizationId() ?: return
        viewModelScope.launch {
            salesRepository.getBranches(orgId)
                .onSuccess { branches ->
                    _uiState.update { it.copy(branches = branches) }
                }
        }
    }

    /** Fetch the trial balance using current filters. */
    fun loadTrialBalance() {
        val orgId = secureStorage.getActiveOrganizationId()
        if (orgId == null) {
            _uiState.update { it.copy(errorMessage = "No active organization selected.") }
            return
        }

        // The filters are taken from this snapshot; setting isLoading next does not change them.
        val state = _uiState.value
        _uiState.update { it.copy(isLoading = true, errorMessage = null) }

        // Cancelling first means a request for older filters is stopped before the request for the
        // new ones starts.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            financeRepository.getTrialBalance(
                organizationId = orgId,
                asOfDate = state.asOfDate,
                branchId = state.selectedBranchId
            ).onSuccess { report: TrialBalanceReport ->
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        report = report
                    )
                }
            }.onFailure { error ->
                _uiState.update {
                    // Only isLoading and errorMessage change, so after a failed branch switch the
                    // previous report stays in state alongside the message.
                    it.copy(
                        isLoading = false,
                        errorMessage = error.message ?: "Failed to load Trial Balance"
                    )
                }
            }
        }
    }

    /**
     * A null branch is stored as is and passed on as the branch filter on the reload.
     */
    fun onBranchSelected(branchId: String?) {
        _uiState.update { it.copy(selectedBranchId = branchId) }
        loadTrialBalance()
    }

    fun onAsOfDateChanged(date: String?) {
        _uiState.update { it.copy(asOfDate = date) }
        loadTrialBalance()
    }

    class Factory(
        private val financeRepository: FinanceRepository,
        private val salesRepository: SalesRepository,
        private val secureStorage: SecureStorage
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Every call builds a new TrialBalanceViewModel whatever modelClass asks for, through
            // an unchecked cast.
            return TrialBalanceViewModel(financeRepository, salesRepository, secureStorage) as T
        }
    }
}
