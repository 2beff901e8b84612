/*
 * Holds debit and credit totals together with a balance, all kept as BigDecimal amounts.
 */
package com.evrabex.app.domain.model

import java.math.BigDecimal

data class AccountBalance(
    val totalDebit: BigDecimal,
    val totalCredit: BigDecimal,
    val balance: BigDecimal
)
