package com.evrabex.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request DTO for creating a purchase item.
 */
@Serializable
data class CreatePurchaseItemRequestDto(
    @SerialName("productId")
    val productId: String,

    val quantity: Double,

    @SerialName("unitCost")
    val unitCost: Double,

    val discount: Double? = 0.0,

    val tax: Double? = 0.0
)
