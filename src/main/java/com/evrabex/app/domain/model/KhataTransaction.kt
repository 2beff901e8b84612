/*
 * Holds one transaction row with its entry number, optional source reference, debit, credit and a
 * stored runningBalance.
 */
package com.evrabex.app.domain.model

import java.math.BigDecimal

data class KhataTransaction(
    val id: String,
    val date: String,
    val entryNumber: String,
    val description: String?,
    val sourceType: String?,
    val sourceId: String?,
    val account: String?,
    val debit: BigDecimal,
    val credit: BigDecimal,
    val runningBalance: BigDecimal,
)
