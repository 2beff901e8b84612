/*
 * One ledger row, where date, entry number and description may be null and every amount is
 * BigDecimal.
 */
package com.evrabex.app.domain.model

import java.math.BigDecimal

data class PartyLedgerLine(
    val id: String,
    val date: String?,
    val entryNumber: String?,
    val description: String?,
    val debit: BigDecimal,
    val credit: BigDecimal,
    val runningBalance: BigDecimal
)
