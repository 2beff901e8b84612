package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * OTP doğrulama isteği.
 */
@Serializable
data class VerifyOtpRequestDto(
    val userId: String,
    val otp: String,
)
