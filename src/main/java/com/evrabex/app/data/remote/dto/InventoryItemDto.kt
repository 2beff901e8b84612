/*
 * Serializable stock record for one product at one branch, optionally embedding both objects.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Defaults let JSON that is missing any key still decode.
 */
@Serializable
data class InventoryItemDto(
    val id: String = "",
    val productId: String = "",
    val branchId: String = "",
    val quantity: Double = 0.0,
    val minQuantity: Double? = null,
    val product: ProductDto? = null,
    val branch: MovementBranchDto? = null,
)
