/*
 * Wraps one sale for decoding; success defaults to true, but data is required.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class SaleEnvelopeDto(
    val success: Boolean? = true,
    val data: SaleDto
)
