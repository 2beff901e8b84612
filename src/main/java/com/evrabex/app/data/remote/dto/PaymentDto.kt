/*
 * Decodes a payment response whose fields may sit at the top level or inside data, and exposes
 * resolved getters that prefer the nested value. Id, number, direction, method and status fall
 * back to the top-level field when the nested one is null or blank; the other getters fall back
 * only on null.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON missing any of these keys still decodes.
 */
@Serializable
data class PaymentDto(
    val success: Boolean? = null,
    val data: PaymentDataDto? = null,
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
    val allocations: List<PaymentAllocationResponseDto> = emptyList(),
) {
    /**
     * For example, data.id "" with id "p1" gives "p1", while data.id "p9" gives "p9".
     */
    val resolvedId: String
        get() = data?.id?.takeIf { it.isNotBlank() } ?: id

    val resolvedPaymentNumber: String
        get() = data?.paymentNumber?.takeIf { it.isNotBlank() } ?: paymentNumber

    val resolvedDirection: String
        get() = data?.direction?.takeIf { it.isNotBlank() } ?: direction

    /**
     * Only null falls back here, so a nested empty string wins over the top-level id.
     */
    val resolvedCustomerId: String?
        get() = data?.customerId ?: customerId

    val resolvedCustomerName: String?
        get() = data?.customer?.name ?: customer?.name

    val resolvedSupplierId: String?
        get() = data?.supplierId ?: supplierId

    val resolvedSupplierName: String?
        get() = data?.supplier?.name ?: supplier?.name

    /**
     * A nested amount of 0.0 still beats the top-level amount, since only null triggers the
     * fallback.
     */
    val resolvedAmount: Double
        get() = data?.amount ?: amount

    val resolvedMethod: String
        get() = data?.method?.takeIf { it.isNotBlank() } ?: method

    val resolvedStatus: String
        get() = data?.status?.takeIf { it.isNotBlank() } ?: status

    val resolvedReference: String?
        get() = data?.reference ?: reference

    val resolvedNote: String?
        get() = data?.note ?: note

    val resolvedCreatedAt: String?
        get() = data?.createdAt ?: createdAt
}
