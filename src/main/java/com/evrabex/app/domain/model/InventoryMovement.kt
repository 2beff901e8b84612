/*
 * Records one quantity change of a product at a branch, tagged by movementType and optionally by
 * reason, reference and user.
 */
package com.evrabex.app.domain.model

data class InventoryMovement(
    val id: String,
    val productId: String,
    val productName: String,
    val branchId: String,
    val branchName: String? = null,
    val quantity: Double,
    val movementType: String,
    val reason: String? = null,
    val referenceType: String? = null,
    val referenceId: String? = null,
    val userName: String? = null,
    val createdAt: String? = null,
)
