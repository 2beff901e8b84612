package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Request body; reason and idempotencyKey default to null, so callers may omit them.
 */
@Serializable
data class StockAdjustRequestDto(
    val productId: String,
    val branchId: String,
    val quantityDelta: Double,
    val reason: String? = null,
    val idempotencyKey: String? = null,
)
