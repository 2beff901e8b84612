/*
 * Response envelope whose data, a CustomerDto, may be absent or null.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class CustomerCreateResponseDto(
    val success: Boolean? = true,
    val message: String? = null,
    val data: CustomerDto? = null,
)
