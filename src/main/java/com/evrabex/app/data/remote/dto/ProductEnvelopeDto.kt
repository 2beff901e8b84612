/*
 * Wraps one optional product; a missing success reads true, missing data null.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class ProductEnvelopeDto(
    val success: Boolean? = true,
    val data: ProductDto? = null
)
