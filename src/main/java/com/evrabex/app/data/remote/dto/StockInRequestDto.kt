/*
 * Serializable request body carrying product, branch and quantity; note and idempotencyKey default
 * to null.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class StockInRequestDto(
    val productId: String,
    val branchId: String,
    val quantity: Double,
    val note: String? = null,
    val idempotencyKey: String? = null,
)
