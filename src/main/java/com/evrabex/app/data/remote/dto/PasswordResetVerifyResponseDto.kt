/*
 * Serializable reply to reset verification, in which resetToken must be present in the JSON.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class PasswordResetVerifyResponseDto(
    val message: String? = null,
    val resetToken: String
)
