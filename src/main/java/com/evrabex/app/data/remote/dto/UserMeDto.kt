package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Kullanıcı bilgileri.
 */
@Serializable
data class UserMeDto(
    val id: String,
    val name: String? = null,
    val email: String,
    val emailVerifiedAt: String? = null,
    val status: String? = null,
    val isPlatformAdmin: Boolean = false,
)
