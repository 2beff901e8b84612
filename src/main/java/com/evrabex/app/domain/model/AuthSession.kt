/*
 * Bundles the session tokens and id; user and active organization default to null.
 */
package com.evrabex.app.domain.model

data class AuthSession(
    val accessToken: String,
    val refreshToken: String,
    val sessionId: String,
    val user: UserProfile? = null,
    val activeOrganizationId: String? = null,
)
