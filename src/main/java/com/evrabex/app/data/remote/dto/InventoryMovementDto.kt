package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/** A single inventory movement entry from the API, with optional product, branch and user details. */
@Serializable
data class InventoryMovementDto(
    val id: String,
    val productId: String,
    val branchId: String,
    val quantity: Double,
    val movementType: String,
    val reason: String? = null,
    val referenceType: String? = null,
    val referenceId: String? = null,
    val createdAt: String? = null,
    val product: MovementProductDto? = null,
    val branch: MovementBranchDto? = null,
    val user: MovementUserDto? = null,
)
