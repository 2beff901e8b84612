/*
 * Serializable user record; a missing id decodes as an empty string, while a missing name or email
 * decodes as null.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class MovementUserDto(
    val id: String = "",
    val name: String? = null,
    val email: String? = null,
)
