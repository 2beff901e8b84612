/*
 * Holds a category's id, name and slug, all required when decoding JSON.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class ProductCategoryDto(
    val id: String,
    val name: String,
    val slug: String
)
