/*
 * Holds one decoded page of sales; missing fields become success true, an empty list and no meta.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class SalesPageEnvelope(
    val success: Boolean? = true,
    val data: List<SaleDto> = emptyList(),
    val meta: PageMetaDto? = null,
)
