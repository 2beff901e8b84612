/*
 * Holds one snapshot of the trial balance screen: loading flag, report, branch list, selected
 * branch, date and error text.
 */
package com.evrabex.app.ui.trialbalance

import com.evrabex.app.domain.model.Branch
import com.evrabex.app.domain.model.TrialBalanceReport

data class TrialBalanceUiState(
    val isLoading: Boolean = false,
    val report: TrialBalanceReport? = null,
    val branches: List<Branch> = emptyList(),
    val selectedBranchId: String? = null,
    val asOfDate: String? = null,
    val errorMessage: String? = null
)
