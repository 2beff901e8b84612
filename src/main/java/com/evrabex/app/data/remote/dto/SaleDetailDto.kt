package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Full sale detail — includes items, customer info, and branch info.
 *
 * - Money fields use LenientDoubleSerializer for robust parsing
 */
@Serializable
data class SaleDetailDto(
    val id: String = "",
    val saleNumber: String = "",
    val invoiceNumber: String? = null,
    val status: String = "",
    val branchId: String = "",
    val customerId: String? = null,
    @Serializable(with = LenientDoubleSerializer::class)
    val totalAmount: Double = 0.0,
    @Serializable(with = LenientDoubleSerializer::class)
    val paidAmount: Double = 0.0,
    val note: String? = null,
    val createdAt: String? = null,
    val items: List<SaleDetailItemDto> = emptyList(),
    val customer: SaleCustomerDto? = null,
    val branch: SaleBranchDto? = null
)
