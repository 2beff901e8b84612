/*
 * Request body for creating a purchase: branch, optional supplier, line items, zero-defaulted
 * nullable charges, a note and an idempotency key.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Whether zero-defaulted fields are written depends on the Json instance's encodeDefaults setting.
 */
@Serializable
data class CreatePurchaseRequestDto(
    val branchId: String,
    val supplierId: String? = null,
    val items: List<CreatePurchaseItemRequestDto>,
    val discount: Double? = 0.0,
    val tax: Double? = 0.0,
    val freight: Double? = 0.0,
    val loading: Double? = 0.0,
    val handling: Double? = 0.0,
    val note: String? = null,
    val idempotencyKey: String? = null
)
