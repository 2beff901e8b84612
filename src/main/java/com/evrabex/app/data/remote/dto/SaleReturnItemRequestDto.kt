/*
 * Serializable pair of a sale item id and a Double quantity, so fractional amounts are allowed.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class SaleReturnItemRequestDto(
    val saleItemId: String,
    val quantity: Double
)
