/*
 * Holds the serializable body for creating a payment: branch, direction, amount as text, method,
 * an idempotency key and optional party, reference, note and allocations.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization's default Json settings, fields still at their default values are
 * left out of the encoded output.
 */
@Serializable
data class CreatePaymentRequestDto(
    val branchId: String,
    val direction: String,
    val customerId: String? = null,
    val supplierId: String? = null,
    val amount: String,
    val method: String,
    val reference: String? = null,
    val note: String? = null,
    val allocations: List<PaymentAllocationRequestDto> = emptyList(),
    val idempotencyKey: String,
)
