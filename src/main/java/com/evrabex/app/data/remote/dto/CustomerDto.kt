/*
 * Maps one customer record to and from serialized remote data.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Decoding fails if id, organizationId, customerCode or name is missing; any other missing field
 * takes its default, so status becomes "ACTIVE" and both balance amounts become 0.0.
 */
@Serializable
data class CustomerDto(
    val id: String,
    val organizationId: String,
    val branchId: String? = null,
    val customerCode: String,
    val name: String,
    val avatar: String? = null,
    val phone: String? = null,
    val alternatePhone: String? = null,
    val email: String? = null,
    val address: String? = null,
    val openingBalance: Double = 0.0,
    val creditLimit: Double = 0.0,
    val notes: String? = null,
    val status: String = "ACTIVE",
    val createdAt: String? = null,
    val updatedAt: String? = null,
)
