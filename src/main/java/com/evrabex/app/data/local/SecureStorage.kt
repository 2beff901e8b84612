/*
 * Contract for persisting session tokens and the active organization; getters return nullable
 * strings, so callers must handle nothing being stored, and clear drops all of it.
 */
package com.evrabex.app.data.local

/**
 * Secure storage for session tokens and the active organization.
 */
interface SecureStorage {
    /**
     * The three session values are saved together in one call; there is no setter for each alone.
     */
    fun saveTokens(accessToken: String, refreshToken: String, sessionId: String)
    fun getAccessToken(): String?
    fun getRefreshToken(): String?
    fun getSessionId(): String?
    fun saveActiveOrganizationId(orgId: String?)
    fun getActiveOrganizationId(): String?
    fun saveActiveOrganization(orgId: String?, name: String?, slug: String?, roleName: String? = null)
    fun getActiveOrganizationName(): String?
    fun getActiveOrganizationSlug(): String?
    fun getActiveOrganizationRole(): String?
    fun clear()
}
