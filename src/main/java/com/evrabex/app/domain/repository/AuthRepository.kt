/*
 * Declares the authentication contract: three StateFlows expose the current session, the active
 * organization and the organization list. Suspending calls for login, registration, password reset
 * and organization handling report their outcome as a Result.
 */
package com.evrabex.app.domain.repository

import com.evrabex.app.data.remote.dto.RegisterResponseDto
import com.evrabex.app.domain.model.AuthSession
import com.evrabex.app.domain.model.Organization
import com.evrabex.app.domain.model.UserProfile
import kotlinx.coroutines.flow.StateFlow

interface AuthRepository {
    val sessionState: StateFlow<AuthSession?>
    val activeOrganizationState: StateFlow<Organization?>
    val organizationsState: StateFlow<List<Organization>>
    suspend fun login(email: String, password: String): Result<AuthSession>
    suspend fun loginWithGoogle(idToken: String): Result<AuthSession>
    suspend fun requestPasswordReset(email: String): Result<String>
    suspend fun verifyPasswordResetOtp(email: String, otp: String): Result<String>
    suspend fun confirmPasswordReset(resetToken: String, newPassword: String): Result<String>
    /**
     * Returns the data-layer RegisterResponseDto, so this domain interface imports from the remote
     * dto package.
     */
    suspend fun register(name: String, email: String, password: String): Result<RegisterResponseDto>
    suspend fun verifyEmailOtp(userId: String, otp: String): Result<Unit>
    suspend fun resendEmailOtp(userId: String): Result<Unit>
    suspend fun logout(): Result<Unit>
    suspend fun logoutAll(): Result<Unit>
    /**
     * A successful Result may hold null, so callers must treat a null session separately from a
     * failure.
     */
    suspend fun restoreSession(): Result<AuthSession?>
    /**
     * Is not suspending and returns nothing, so it cannot report failure.
     */
    fun clearSession()
    suspend fun fetchOrganizations(): Result<List<Organization>>
    suspend fun createOrganization(name: String): Result<Organization>
    /**
     * Suspends but returns no Result, so it reports no failure through its return value.
     */
    suspend fun selectOrganization(organization: Organization)
    suspend fun fetchCurrentUser(): Result<UserProfile>
}
