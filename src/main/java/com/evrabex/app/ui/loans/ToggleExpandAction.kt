package com.evrabex.app.ui.loans

import androidx.compose.runtime.MutableState
import com.evrabex.app.data.remote.dto.BusinessLoanDto

/** Closes the loan's payment list when it is open, otherwise opens it (closing any other). */
internal class ToggleExpandAction(
    private val isExpanded: Boolean,
    private val loan: BusinessLoanDto,
    private val expandedLoanId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        expandedLoanId.value = if (isExpanded) null else loan.id
    }
}
