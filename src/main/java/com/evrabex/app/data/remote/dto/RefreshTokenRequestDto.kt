/*
 * Serializable request body pairing a session identifier with its refresh token string.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class RefreshTokenRequestDto(
    val sessionId: String,
    val refreshToken: String
)
