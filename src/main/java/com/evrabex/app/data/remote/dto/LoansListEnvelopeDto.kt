/*
 * Envelope of BusinessLoanDto items; absent data gives an empty list.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class LoansListEnvelopeDto(
    val success: Boolean = true,
    val data: List<BusinessLoanDto> = emptyList(),
)
