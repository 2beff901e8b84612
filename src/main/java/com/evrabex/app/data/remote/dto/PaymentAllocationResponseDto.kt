/*
 * Serializable response pairing a required string amount with id, payment, sale and purchase
 * identifiers, each nullable and defaulting to null.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class PaymentAllocationResponseDto(
    val id: String? = null,
    val paymentId: String? = null,
    val saleId: String? = null,
    val purchaseId: String? = null,
    val amount: String
)
