/*
 * Decoded register reply; userId is required, while message defaults to null.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class RegisterResponseDto(
    val message: String? = null,
    val userId: String,
)
