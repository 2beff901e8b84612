/*
 * One ledger line. Debit, credit and runningBalance go through LenientDoubleSerializer, so
 * "100.00" reads as 100.0 and non-numeric text reads as 0.0; missing text fields are null.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class LedgerTransactionDto(
    val id: String = "",
    val date: String? = null,
    val entryNumber: String? = null,
    val description: String? = null,
    val lineDescription: String? = null,
    val sourceType: String? = null,
    @Serializable(with = LenientDoubleSerializer::class) val debit: Double = 0.0,
    @Serializable(with = LenientDoubleSerializer::class) val credit: Double = 0.0,
    @Serializable(with = LenientDoubleSerializer::class) val runningBalance: Double = 0.0,
    val status: String? = null,
)
