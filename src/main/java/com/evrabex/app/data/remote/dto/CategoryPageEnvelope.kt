/*
 * Serializable page of categories with optional page metadata; an absent list decodes as empty.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class CategoryPageEnvelope(
    val success: Boolean? = true,
    val data: List<CategoryDto> = emptyList(),
    val meta: PageMetaDto? = null,
)
