/*
 * Wraps one page of products with optional paging metadata; missing JSON fields take defaults.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class ProductPageEnvelope(
    val success: Boolean? = true,
    val data: List<ProductDto> = emptyList(),
    val meta: PageMetaDto? = null,
)
