/*
 * Models one profit-and-loss section as a total and its line breakdown, which default to zero and
 * empty when omitted.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class ProfitLossSectionDto(
    @Serializable(with = LenientDoubleSerializer::class)
    val total: Double = 0.0,
    val breakdown: List<ProfitLossLineDto> = emptyList()
)
