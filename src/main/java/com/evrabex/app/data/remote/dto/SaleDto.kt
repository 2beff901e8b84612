/*
 * Models one sale record for kotlinx.serialization, with its line items and optional nested branch
 * and customer data.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * When decoding, properties without defaults are required and a missing key fails. Properties with
 * defaults take null, 0.0 or an empty item list when their key is absent.
 */
@Serializable
data class SaleDto(
    val id: String,
    val organizationId: String,
    val branchId: String,
    val customerId: String? = null,
    val saleNumber: String,
    val invoiceNumber: String? = null,
    val status: String,
    val completedAt: String? = null,
    val subtotal: Double,
    val discountAmount: Double = 0.0,
    val taxAmount: Double = 0.0,
    val totalAmount: Double,
    val paidAmount: Double,
    val note: String? = null,
    val idempotencyKey: String? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val items: List<SaleItemDto> = emptyList(),
    val branch: SaleBranchDto? = null,
    val customer: SaleCustomerDto? = null
)
