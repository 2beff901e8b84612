/*
 * Serializable request body that pairs an email with its otp string for reset verification.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class PasswordResetVerifyDto(
    val email: String,
    val otp: String
)
