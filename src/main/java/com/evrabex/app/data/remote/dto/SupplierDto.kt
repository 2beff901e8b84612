package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Supplier data transfer object (camelCase JSON).
 */
@Serializable
data class SupplierDto(
    val id: String,
    val organizationId: String,
    val name: String,
    val phone: String? = null,
    val email: String? = null,
    val contactPerson: String? = null,
    val address: String? = null,
    val openingBalance: Double = 0.0,
    val notes: String? = null,
    val status: String = "ACTIVE",
    val createdAt: String? = null,
    val updatedAt: String? = null
)
