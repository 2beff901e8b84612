/*
 * Debit total, credit total and balance, each decoded with LenientDoubleSerializer and set to 0.0
 * when the field is absent.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class AccountBalanceDto(
    @Serializable(with = LenientDoubleSerializer::class) val totalDebit: Double = 0.0,
    @Serializable(with = LenientDoubleSerializer::class) val totalCredit: Double = 0.0,
    @Serializable(with = LenientDoubleSerializer::class) val balance: Double = 0.0
)
