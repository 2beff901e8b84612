/*
 * Serializable request body carrying a loan payment's amount, payment time string, method and
 * optional note.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class RecordLoanPaymentRequestDto(
    val amount: Double,
    val paidAt: String,
    val method: String,
    val note: String? = null
)
