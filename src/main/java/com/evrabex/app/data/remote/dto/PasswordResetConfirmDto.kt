/*
 * Pairs a reset token with the new password; both are required.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class PasswordResetConfirmDto(
    val resetToken: String,
    val newPassword: String,
)
