package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Generic paged list `{ "success": true, "data": [...], "meta": {...} }`; missing fields decode as an
 * empty page and no meta.
 */
@Serializable
data class PageDto<T>(
    val success: Boolean? = true,
    val message: String? = null,
    val data: List<T> = emptyList(),
    val meta: PageMetaDto? = null,
)
