/*
 * Holds the request data for creating a sale at a branch, a list of items, and optional amounts
 * and note.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Only branchId and items must be given; every other field defaults to null.
 */
@Serializable
data class CreateSaleRequestDto(
    val branchId: String,
    val customerId: String? = null,
    val items: List<CreateSaleItemRequestDto>,
    val discountAmount: Double? = null,
    val taxAmount: Double? = null,
    val paidAmount: Double? = null,
    val note: String? = null,
    val idempotencyKey: String? = null
)
