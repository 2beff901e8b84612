/*
 * Decodes an authentication response carrying an access token, a refresh token and an optional
 * message.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Both tokens lack defaults, so decoding fails when either is missing.
 */
@Serializable
data class AuthResponseDto(
    val message: String? = null,
    val accessToken: String,
    val refreshToken: String
)
