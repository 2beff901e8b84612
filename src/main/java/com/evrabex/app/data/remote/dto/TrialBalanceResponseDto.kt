/*
 * Holds one trial balance response with amounts as strings; every field has a default, so missing
 * JSON keys still decode.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * A response without isBalanced or discrepancy decodes as balanced, with a discrepancy of "0.00".
 */
@Serializable
data class TrialBalanceResponseDto(
    val asOfDate: String = "",
    val branchId: String? = null,
    val totalDebit: String = "0.00",
    val totalCredit: String = "0.00",
    val totalDebitBalance: String = "0.00",
    val totalCreditBalance: String = "0.00",
    val isBalanced: Boolean = true,
    val discrepancy: String = "0.00",
    val rows: List<TrialBalanceRowDto> = emptyList(),
)
