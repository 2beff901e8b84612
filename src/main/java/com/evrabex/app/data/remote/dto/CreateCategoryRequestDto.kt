/*
 * Serializable category data: only name is required, while description, parentId and status
 * default to null.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreateCategoryRequestDto(
    val name: String,
    val description: String? = null,
    val parentId: String? = null,
    val status: String? = null,
)
