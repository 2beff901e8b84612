package com.evrabex.app.ui.loans

import androidx.compose.runtime.MutableState
import com.evrabex.app.data.remote.api.FinanceApiService
import com.evrabex.app.data.remote.dto.BusinessLoanDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Reloads the whole loan list (there is no single-loan fetch), so the card shows fresh figures. */
internal class RefreshLoanAction(
    private val scope: CoroutineScope,
    private val financeApiService: FinanceApiService,
    private val orgId: String,
    private val loan: BusinessLoanDto,
    private val isLoading: MutableState<Boolean>,
    private val errorMsg: MutableState<String?>,
    private val loans: MutableState<List<BusinessLoanDto>>
) : () -> Unit {
    override fun invoke() {
        scope.launch { loadLoans(financeApiService, orgId, isLoading, errorMsg, loans) }
    }
}
