package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * DTO for stock-out request.
 */
@Serializable
data class StockOutRequestDto(
    val branchId: String,
    val productId: String,
    val quantity: Double,
    val note: String? = null,
    val idempotencyKey: String? = null
)
