/*
 * Serializable body carrying only a payment provider and its transaction id, both required
 * strings.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class ManualInvoicePaymentRequestDto(
    val provider: String,
    val transactionId: String,
)
