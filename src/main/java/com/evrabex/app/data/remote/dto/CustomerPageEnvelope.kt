package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Paginated customers envelope.
 */
@Serializable
data class CustomerPageEnvelope(
    val success: Boolean? = true,
    val data: List<CustomerDto> = emptyList(),
    val meta: PageMetaDto? = null
)
