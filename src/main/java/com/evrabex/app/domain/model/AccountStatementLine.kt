/*
 * Represents one statement row with its debit and credit amounts and a running balance, plus an
 * optional date, entry number, description, source type and status.
 */
package com.evrabex.app.domain.model

import java.math.BigDecimal

data class AccountStatementLine(
    val id: String,
    val date: String?,
    val entryNumber: String?,
    val description: String?,
    val sourceType: String?,
    val debit: BigDecimal,
    val credit: BigDecimal,
    val runningBalance: BigDecimal,
    val status: String?
)
