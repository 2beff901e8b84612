/*
 * Carries one payment record as a kotlinx.serialization data object, with branch, customer,
 * supplier and allocation details nested as other DTO types.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * When a key is absent from the input, the defaults below fill it in: empty identifiers, a zero
 * amount, "CASH" and "COMPLETED".
 */
@Serializable
data class PaymentDataDto(
    val id: String = "",
    val paymentNumber: String = "",
    val organizationId: String = "",
    val branchId: String = "",
    val direction: String = "",
    val customerId: String? = null,
    val supplierId: String? = null,
    val amount: Double = 0.0,
    val method: String = "CASH",
    val status: String = "COMPLETED",
    val reference: String? = null,
    val note: String? = null,
    val idempotencyKey: String? = null,
    val createdAt: String? = null,
    val branch: PaymentBranchInfoDto? = null,
    val customer: PaymentPartyInfoDto? = null,
    val supplier: PaymentPartyInfoDto? = null,
    val allocations: List<PaymentAllocationResponseDto> = emptyList()
)
