package com.evrabex.app.ui.loans

import androidx.compose.runtime.MutableState
import com.evrabex.app.data.remote.dto.BusinessLoanDto

/** Opens the pay-installment dialog for the loan by storing it in the shared paying state. */
internal class PayLoanAction(
    private val loan: BusinessLoanDto,
    private val payingLoan: MutableState<BusinessLoanDto?>
) : () -> Unit {
    override fun invoke() {
        payingLoan.value = loan
    }
}
