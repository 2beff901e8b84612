/*
 * Carries one transaction row, with its debit, credit and running balance, for
 * kotlinx.serialization to decode.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing key decodes to an empty id, null text or zero amount.
 */
@Serializable
data class PartyKhataTransactionDto(
    val id: String = "",
    val date: String? = null,
    val entryNumber: String? = null,
    val description: String? = null,
    val sourceType: String? = null,
    @Serializable(with = LenientDoubleSerializer::class) val debit: Double = 0.0,
    @Serializable(with = LenientDoubleSerializer::class) val credit: Double = 0.0,
    @Serializable(with = LenientDoubleSerializer::class) val runningBalance: Double = 0.0
)
