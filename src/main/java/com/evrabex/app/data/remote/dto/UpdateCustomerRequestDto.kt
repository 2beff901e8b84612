package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Body of PATCH organizations/{organizationId}/customers/{customerId}; only the fields set are
 * changed.
 */
@Serializable
data class UpdateCustomerRequestDto(
    val name: String? = null,
    val phone: String? = null,
    val address: String? = null,
)
