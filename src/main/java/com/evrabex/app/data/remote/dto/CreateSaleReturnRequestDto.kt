/*
 * Serializable request body for creating a sale return, carrying items plus optional settlement,
 * reason and idempotency key.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Null defaults let callers construct it with only the item list.
 */
@Serializable
data class CreateSaleReturnRequestDto(
    val items: List<SaleReturnItemRequestDto>,
    val settlement: String? = null,
    val reason: String? = null,
    val idempotencyKey: String? = null,
)
