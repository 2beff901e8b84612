/*
 * Holds a trial balance as of a date, optionally for one branch, with debit and credit totals, a
 * balance flag, discrepancy and per-account rows.
 */
package com.evrabex.app.domain.model

data class TrialBalanceReport(
    val asOfDate: String,
    val branchId: String?,
    val totalDebit: java.math.BigDecimal,
    val totalCredit: java.math.BigDecimal,
    val totalDebitBalance: java.math.BigDecimal,
    val totalCreditBalance: java.math.BigDecimal,
    val isBalanced: Boolean,
    val discrepancy: java.math.BigDecimal,
    val rows: List<TrialBalanceRow>,
)
