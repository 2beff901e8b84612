/*
 * Serializable request body that carries only the email address for a password reset request.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class PasswordResetRequestDto(val email: String)
