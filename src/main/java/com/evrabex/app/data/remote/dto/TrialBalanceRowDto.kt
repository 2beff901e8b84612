/*
 * One trial balance row; the four amounts stay strings as sent and default to "0.00" when absent.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class TrialBalanceRowDto(
    val accountId: String = "",
    val accountCode: String = "",
    val accountName: String = "",
    val accountType: String = "",
    val totalDebit: String = "0.00",
    val totalCredit: String = "0.00",
    val debitBalance: String = "0.00",
    val creditBalance: String = "0.00",
)
