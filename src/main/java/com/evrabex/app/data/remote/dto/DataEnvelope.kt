package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Generic envelope used when parsing `{ "success": true, "message": "…", "data": …, "meta": …? }`.
 */
@Serializable
data class DataEnvelope<T>(
    val success: Boolean? = null,
    val message: String? = null,
    val data: T? = null,
    val meta: PageMetaDto? = null,
)
