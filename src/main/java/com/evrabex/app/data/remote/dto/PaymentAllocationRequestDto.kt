/*
 * Serializable request body pairing a required string amount with sale and purchase ids, each
 * defaulting to null.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class PaymentAllocationRequestDto(
    val saleId: String? = null,
    val purchaseId: String? = null,
    val amount: String
)
