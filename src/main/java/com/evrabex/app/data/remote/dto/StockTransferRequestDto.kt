package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * DTO for stock-transfer request.
 */
@Serializable
data class StockTransferRequestDto(
    val fromBranchId: String,
    val toBranchId: String,
    val items: List<TransferItemRequestDto>,
    val note: String? = null,
    val idempotencyKey: String? = null
)
