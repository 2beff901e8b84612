/*
 * Decodes one profit-and-loss line; every field has a default, so omitted keys still decode, and
 * amount is read through LenientDoubleSerializer.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class ProfitLossLineDto(
    val accountId: String = "",
    val name: String = "",
    val code: String = "",
    @Serializable(with = LenientDoubleSerializer::class)
    val amount: Double = 0.0,
)
