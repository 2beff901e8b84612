/*
 * User account record; id, name and email must be passed, others have defaults.
 */
package com.evrabex.app.domain.model

data class UserProfile(
    val id: String,
    val name: String?,
    val email: String,
    val emailVerifiedAt: String? = null,
    val status: String? = null,
    val isPlatformAdmin: Boolean = false,
)
