package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Body of POST organizations/{organizationId}/customers.
 */
@Serializable
data class CreateCustomerRequestDto(
    val name: String,
    val phone: String? = null,
    val alternatePhone: String? = null,
    val email: String? = null,
    val address: String? = null,
    val notes: String? = null,
    val creditLimit: Double = 0.0,
    val openingBalance: Double = 0.0,
    val status: String? = null,
)
