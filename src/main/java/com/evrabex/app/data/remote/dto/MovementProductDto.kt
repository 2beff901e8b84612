/*
 * Serializable product record; absent JSON fields decode as empty strings, or null for sku.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class MovementProductDto(
    val id: String = "",
    val name: String = "",
    val sku: String? = null,
)
