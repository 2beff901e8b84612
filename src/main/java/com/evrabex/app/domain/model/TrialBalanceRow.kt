/*
 * One account's line in a trial balance, with its code, name and type plus debit and credit totals
 * and balances as BigDecimal.
 */
package com.evrabex.app.domain.model

data class TrialBalanceRow(
    val accountId: String,
    val accountCode: String,
    val accountName: String,
    val accountType: String,
    val totalDebit: java.math.BigDecimal,
    val totalCredit: java.math.BigDecimal,
    val debitBalance: java.math.BigDecimal,
    val creditBalance: java.math.BigDecimal,
)
