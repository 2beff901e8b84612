/*
 * Serializable wrapper for one category; absent fields decode as success true and null data.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class CategoryEnvelopeDto(
    val success: Boolean? = true,
    val data: CategoryDto? = null,
)
