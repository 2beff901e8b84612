/*
 * Serializes one required userId string; decoding fails when that key is absent.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ResendOtpRequestDto(
    @SerialName("userId")
    val userId: String
)
