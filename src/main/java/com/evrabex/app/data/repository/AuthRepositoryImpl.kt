/*
 * Manages the signed-in session and the user's organizations, using the remote auth API and
 * persisting data in SecureStorage. Password and Google login share one response handler: it saves
 * the tokens, publishes the session, then loads the profile and the organization list. Three state
 * flows expose the session, the organization list and the active organization. selectOrganization
 * persists the chosen organization so that restoreSession can rebuild it from storage at startup.
 * Registration, OTP and password-reset calls only wrap HTTP results into Result values.
 * clearSession wipes storage and all three flows; it runs on logout and on each revocation event.
 */
package com.evrabex.app.data.repository

import com.evrabex.app.data.local.SecureStorage
import com.evrabex.app.data.remote.api.AuthApiService
import com.evrabex.app.data.remote.dto.DataEnvelope
import com.evrabex.app.data.remote.dto.AuthResponseDto
import com.evrabex.app.data.remote.dto.CreateOrganizationRequestDto
import com.evrabex.app.data.remote.dto.GoogleLoginRequestDto
import com.evrabex.app.data.remote.dto.LoginRequestDto
import com.evrabex.app.data.remote.dto.PasswordResetConfirmDto
import com.evrabex.app.data.remote.dto.PasswordResetRequestDto
import com.evrabex.app.data.remote.dto.PasswordResetVerifyDto
import com.evrabex.app.data.remote.dto.RegisterRequestDto
import com.evrabex.app.data.remote.dto.RegisterResponseDto
import com.evrabex.app.data.remote.dto.ResendOtpRequestDto
import com.evrabex.app.data.remote.dto.VerifyOtpRequestDto
import com.evrabex.app.domain.model.AuthSession
import com.evrabex.app.domain.model.Organization
import com.evrabex.app.domain.model.UserProfile
import com.evrabex.app.domain.repository.AuthRepository
import com.evrabex.app.util.JwtHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import retrofit2.Response

/**
 * The default scope runs on Dispatchers.IO and exists only to collect revocation events for as
 * long as this instance lives.
 */
class AuthRepositoryImpl(
    private val authApiService: AuthApiService,
    private val secureStorage: SecureStorage,
    sessionRevokedEvents: SharedFlow<Unit>,
    private val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.IO)
) : AuthRepository {
    /**
     * Null means no session. It is filled from storage, from a login response or from profile and
     * organization updates, and reset by clearSession.
     */
    private val _sessionState = MutableStateFlow<AuthSession?>(null)
    override val sessionState: StateFlow<AuthSession?> = _sessionState.asStateFlow()

    private val _organizationsState = MutableStateFlow<List<Organization>>(emptyList())
    override val organizationsState: StateFlow<List<Organization>> = _organizationsState.asStateFlow()

    /**
     * Kept in step with the saved active organization in SecureStorage, except in restoreSession,
     * which rebuilds it from the stored fields.
     */
    private val _activeOrganizationState = MutableStateFlow<Organization?>(null)
    override val activeOrganizationState: StateFlow<Organization?> = _activeOrganizationState.asStateFlow()

    /**
     * Emptied on every organization switch and on clearSession, so entries are tied to the
     * organization that was active when they were stored.
     */
    private val organizationScopedCache = mutableMapOf<String, Any>()

    init {
        // Drop the local session whenever the server revokes it
        coroutineScope.launch {
            // collectLatest restarts on each emission; because clearSession is not suspending,
            // every revocation still fully clears local state.
            sessionRevokedEvents.collectLatest { clearSession() }
        }
    }

    override suspend fun restoreSession(): Result<AuthSession?> = withContext(Dispatchers.IO) {
        // All seven values are read up front; the session fields decide whether restore happens,
        // and the organization fields rebuild a placeholder organization.
        val accessToken = secureStorage.getAccessToken()
        val refreshToken = secureStorage.getRefreshToken()
        val sessionId = secureStorage.getSessionId()
        val activeOrgId = secureStorage.getActiveOrganizationId()
        val activeOrgName = secureStorage.getActiveOrganizationName()
        val activeOrgSlug = secureStorage.getActiveOrganizationSlug()
        val activeOrgRole = secureStorage.getActiveOrganizationRole()

        // Any one missing or blank token or session id counts as signed out, even when the other
        // two are present.
        if (accessToken.isNullOrBlank() || refreshToken.isNullOrBlank() || sessionId.isNullOrBlank()) {
            return@withContext Result.success(null)
        }

        val session = AuthSession(
            accessToken = accessToken,
            refreshToken = refreshToken,
            sessionId = sessionId,
            activeOrganizationId = activeOrgId
        )
        // The session is published before any network call, so observers see a signed-in state
        // while the profile and organizations load.
        _sessionState.value = session

        if (!activeOrgId.isNullOrBlank()) {
            // Built only from stored fields: a missing name becomes "My Business", a missing slug
            // reuses the id, and the status is always "ACTIVE" until fetchOrganizations replaces
            // the list.
            val org = Organization(
                id = activeOrgId,
                name = activeOrgName ?: "My Business",
                slug = activeOrgSlug ?: activeOrgId,
                status = "ACTIVE",
                roleName = activeOrgRole
            )
            _activeOrganizationState.value = org
            _organizationsState.value = listOf(org)
        }

        try {
            val userFetch = fetchCurrentUser()
            // Restore reports no session only when the profile fetch fails and the access token
            // has disappeared from storage by then. Any other failure keeps the session rebuilt
            // from storage, and _sessionState is not touched here.
            if (userFetch.isFailure && secureStorage.getAccessToken() == null) {
                return@withContext Result.success(null)
            }
        } catch (e: Exception) { }

        try {
            // The result is ignored; on failure with an active organization, fetchOrganizations
            // still reports success with that single organization and leaves the flows as
            // restored.
            fetchOrganizations()
        } catch (e: Exception) { }

        // Returns the flow's current value rather than the local session, so a profile copied in
        // by fetchCurrentUser is included.
        return@withContext Result.success(_sessionState.value)
    }

    override suspend fun login(email: String, password: String): Result<AuthSession> = withContext(Dispatchers.IO) {
        try {
            // The email is trimmed but, unlike register and password reset, not lowercased.
            val response = authApiService.login(LoginRequestDto(email = email.trim(), password = password))
            handleAuthResponse(response)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun loginWithGoogle(idToken: String): Result<AuthSession> = withContext(Dispatchers.IO) {
        try {
            val response = authApiService.googleLogin(GoogleLoginRequestDto(idToken = idToken))
            handleAuthResponse(response)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * The caller's try/catch turns exceptions from this method, including those from the storage
     * calls, into failures.
     */
    private suspend fun handleAuthResponse(response: Response<DataEnvelope<AuthResponseDto>>): Result<AuthSession> {
        // Covers non-2xx codes and an empty body; the server's parsed "message" is preferred over
        // the code fallback, e.g. a 401 with no parsable body gives "Login failed (401)".
        if (!response.isSuccessful || response.body() == null) {
            val errorBodyStr = response.errorBody()?.string()
            val errorMsg = parseErrorMessage(errorBodyStr) ?: "Login failed (${response.code()})"
            return Result.failure(Exception(errorMsg))
        }

        val envelope = response.body()
        val body = envelope?.data
        // A 2xx envelope without data is still a failure; its own message comes first, then any
        // error body, then the code fallback.
        if (body == null) {
            val errorMsg = envelope?.message
                ?: parseErrorMessage(response.errorBody()?.string())
                ?: "Login failed (${response.code()})"
            return Result.failure(Exception(errorMsg))
        }

        // When no session id can be read from the access token, an empty string is stored and used
        // as the session id.
        val sessionId = JwtHelper.extractSessionId(body.accessToken) ?: ""
        secureStorage.saveTokens(body.accessToken, body.refreshToken, sessionId)

        val session = AuthSession(
            accessToken = body.accessToken,
            refreshToken = body.refreshToken,
            sessionId = sessionId
        )
        _sessionState.value = session

        // Tokens are saved and the session published before these calls. Their results are
        // ignored: login succeeds even if the profile or organizations fail to load.
        fetchCurrentUser()
        fetchOrganizations()

        // The flow value can hold the fetched user; if something cleared the session meanwhile,
        // the locally built session is returned instead.
        return Result.success(_sessionState.value ?: session)
    }

    override suspend fun register(name: String, email: String, password: String): Result<RegisterResponseDto> = withContext(Dispatchers.IO) {
        try {
            // The name and email are trimmed and the email is lowercased; the password is sent
            // unchanged.
            val response = authApiService.register(RegisterRequestDto(name = name.trim(), email = email.trim().lowercase(), password = password))
            if (!response.isSuccessful || response.body()?.data == null) {
                val errorBodyStr = response.errorBody()?.string()
                // Order of messages: parsed error body, then the envelope message, then a fallback
                // that includes the HTTP code.
                val errorMsg = parseErrorMessage(errorBodyStr) ?: response.body()?.message ?: "Registration failed (${response.code()})"
                return@withContext Result.failure(Exception(errorMsg))
            }
            // The double !! relies on the check above having ruled out a null body or null data.
            Result.success(response.body()!!.data!!)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun verifyEmailOtp(userId: String, otp: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val response = authApiService.verifyEmailOtp(VerifyOtpRequestDto(userId = userId, otp = otp.trim()))
            // Only the HTTP status is checked here; a 2xx response counts as verified whatever its
            // body holds.
            if (!response.isSuccessful) {
                val errorBodyStr = response.errorBody()?.string()
                // Like every other error path here: parsed error body, then envelope message, then
                // a fixed fallback text.
                val errorMsg = parseErrorMessage(errorBodyStr) ?: response.body()?.message ?: "OTP verification failed"
                return@withContext Result.failure(Exception(errorMsg))
            }
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun resendEmailOtp(userId: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val response = authApiService.resendEmailOtp(ResendOtpRequestDto(userId = userId))
            // A 2xx status alone counts as success; no session state changes.
            if (!response.isSuccessful) {
                val errorBodyStr = response.errorBody()?.string()
                val errorMsg = parseErrorMessage(errorBodyStr) ?: response.body()?.message ?: "Failed to resend OTP"
                return@withContext Result.failure(Exception(errorMsg))
            }
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun createOrganization(name: String): Result<Organization> = withContext(Dispatchers.IO) {
        try {
            val response = authApiService.createOrganization(CreateOrganizationRequestDto(name = name.trim()))
            val orgDto = response.body()?.data
            if (!response.isSuccessful || orgDto == null) {
                val errorBodyStr = response.errorBody()?.string()
                val errorMsg = parseErrorMessage(errorBodyStr) ?: response.body()?.message ?: "Failed to create organization"
                return@withContext Result.failure(Exception(errorMsg))
            }
            // The role comes from the first member in the response, or "OWNER" if there is none.
            val roleName = orgDto.members?.firstOrNull()?.role?.name ?: "OWNER"
            val org = Organization(
                id = orgDto.id,
                name = orgDto.name,
                slug = orgDto.slug,
                status = orgDto.status,
                roleName = roleName
            )
            // Removing any entry with the same id before appending moves it to the end: [A, B]
            // plus a new B gives [A, B].
            _organizationsState.value = _organizationsState.value.filter { it.id != org.id } + org
            // The new organization becomes active right away, which also clears the scoped cache
            // and persists it.
            selectOrganization(org)
            Result.success(org)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun logout(): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // Server errors are ignored on purpose, so the local sign-out still runs when the
            // request fails or the device is offline.
            authApiService.logout()
        } catch (e: Exception) { }

        try {
            clearSession()
            Result.success(Unit)
        } catch (e: Exception) {
            // If clearing throws, it is tried once more before the failure is returned; an
            // exception from that second call leaves this method.
            clearSession()
            Result.failure(e)
        }
    }

    override suspend fun logoutAll(): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // Same flow as logout; only the server endpoint differs.
            authApiService.logoutAll()
        } catch (e: Exception) { }

        try {
            clearSession()
            Result.success(Unit)
        } catch (e: Exception) {
            clearSession()
            Result.failure(e)
        }
    }

    /**
     * Nothing is persisted here; the profile only goes into the in-memory session.
     */
    override suspend fun fetchCurrentUser(): Result<UserProfile> = withContext(Dispatchers.IO) {
        try {
            val response = authApiService.getMe()
            val dto = response.body()?.data
            if (!response.isSuccessful || dto == null) {
                val errorBodyStr = response.errorBody()?.string()
                val errorMsg = parseErrorMessage(errorBodyStr) ?: response.body()?.message ?: "Failed to fetch user"
                return@withContext Result.failure(Exception(errorMsg))
            }
            val profile = UserProfile(
                id = dto.id,
                name = dto.name,
                email = dto.email,
                emailVerifiedAt = dto.emailVerifiedAt,
                status = dto.status,
                isPlatformAdmin = dto.isPlatformAdmin
            )
            // update on a null session stays null, so a profile fetched after sign-out does not
            // bring back a session.
            _sessionState.update { it?.copy(user = profile) }
            Result.success(profile)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun fetchOrganizations(): Result<List<Organization>> = withContext(Dispatchers.IO) {
        try {
            val response = authApiService.getOrganizations()
            // On an HTTP failure with an active organization already set, the result is a success
            // holding only that organization, and the flows stay unchanged.
            if (!response.isSuccessful || response.body() == null) {
                val errorBodyStr = response.errorBody()?.string()
                val errorMsg = parseErrorMessage(errorBodyStr) ?: "Failed to fetch organizations"
                val currentActive = _activeOrganizationState.value
                if (currentActive != null) {
                    return@withContext Result.success(listOf(currentActive))
                }
                return@withContext Result.failure(Exception(errorMsg))
            }
            // A body whose data is null is treated as an empty list, which clears the active
            // organization below.
            val dtos = response.body()!!.data ?: emptyList()
            val orgs = dtos.map { dto ->
                Organization(
                    id = dto.id,
                    name = dto.name,
                    slug = dto.slug,
                    status = dto.status,
                    roleName = dto.members?.firstOrNull()?.role?.name
                )
            }
            _organizationsState.value = orgs

            val savedOrgId = secureStorage.getActiveOrganizationId()
            // The saved choice wins if the server still returns it; otherwise the first one is
            // used. E.g. saved "o2" with a list [o1, o3] selects o1.
            val targetOrg = orgs.find { it.id == savedOrgId } ?: orgs.firstOrNull()
            if (targetOrg != null) {
                selectOrganization(targetOrg)
            } else {
                // With no organizations left, the stored active id is cleared as well, so a later
                // restore will not rebuild a placeholder.
                _activeOrganizationState.value = null
                secureStorage.saveActiveOrganizationId(null)
            }
            Result.success(orgs)
        } catch (e: Exception) {
            // Exceptions use the same fallback as HTTP errors: a known active organization turns
            // the failure into a one-item success.
            val currentActive = _activeOrganizationState.value
            if (currentActive != null) {
                Result.success(listOf(currentActive))
            } else {
                Result.failure(e)
            }
        }
    }

    /**
     * Saves the name, slug and role too, which restoreSession reads to rebuild the organization
     * without a network call.
     */
    override suspend fun selectOrganization(organization: Organization) {
        organizationScopedCache.clear()
        secureStorage.saveActiveOrganization(organization.id, organization.name, organization.slug, organization.roleName)
        _activeOrganizationState.value = organization
        // The session copy only happens when a session exists; with no session, the organization
        // is still stored and made active.
        _sessionState.value = _sessionState.value?.copy(activeOrganizationId = organization.id)
    }

    override suspend fun requestPasswordReset(email: String): Result<String> = withContext(Dispatchers.IO) {
        try {
            val response = authApiService.requestPasswordReset(PasswordResetRequestDto(email = email.trim().lowercase()))
            if (!response.isSuccessful) {
                val errorBodyStr = response.errorBody()?.string()
                val errorMsg = parseErrorMessage(errorBodyStr) ?: response.body()?.message ?: "Failed to request password reset (${response.code()})"
                return@withContext Result.failure(Exception(errorMsg))
            }
            // The message prefers the data field, then the envelope message, then a fixed
            // confirmation text.
            val msg = response.body()?.data?.message ?: response.body()?.message ?: "Password reset OTP sent"
            Result.success(msg)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun verifyPasswordResetOtp(email: String, otp: String): Result<String> = withContext(Dispatchers.IO) {
        try {
            val response = authApiService.verifyPasswordResetOtp(
                PasswordResetVerifyDto(email = email.trim().lowercase(), otp = otp.trim())
            )
            // A 2xx response without a reset token is treated as a failure, which makes the !!
            // below hold.
            if (!response.isSuccessful || response.body()?.data?.resetToken == null) {
                val errorBodyStr = response.errorBody()?.string()
                val errorMsg = parseErrorMessage(errorBodyStr) ?: response.body()?.message ?: "Invalid or expired OTP"
                return@withContext Result.failure(Exception(errorMsg))
            }
            Result.success(response.body()!!.data!!.resetToken)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun confirmPasswordReset(resetToken: String, newPassword: String): Result<String> = withContext(Dispatchers.IO) {
        try {
            val response = authApiService.confirmPasswordReset(
                PasswordResetConfirmDto(resetToken = resetToken, newPassword = newPassword)
            )
            // Only the status is checked; the returned text prefers data.message, then the
            // envelope message, then a fixed confirmation.
            if (!response.isSuccessful) {
                val errorBodyStr = response.errorBody()?.string()
                val errorMsg = parseErrorMessage(errorBodyStr) ?: response.body()?.message ?: "Failed to reset password (${response.code()})"
                return@withContext Result.failure(Exception(errorMsg))
            }
            val msg = response.body()?.data?.message ?: response.body()?.message ?: "Password reset successful"
            Result.success(msg)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Storage is wiped before the flows are reset, so anything reacting to the null session finds
     * nothing left in SecureStorage.
     */
    override fun clearSession() {
        organizationScopedCache.clear()
        secureStorage.clear()
        _sessionState.value = null
        _organizationsState.value = emptyList()
        _activeOrganizationState.value = null
    }

    /**
     * Reads a top-level "message" field: {"message":"Bad"} gives "Bad", and {"message":["a","b"]}
     * gives "a, b". Non-primitive array items become empty strings, and a JSON null message gives
     * null.
     */
    private fun parseErrorMessage(errorBodyStr: String?): String? {
        if (errorBodyStr.isNullOrBlank()) return null
        return try {
            // ignoreUnknownKeys only affects decoding into classes; parseToJsonElement reads any
            // valid JSON.
            val json = Json { ignoreUnknownKeys = true }
            val element = json.parseToJsonElement(errorBodyStr)
            val jsonObject = element as? JsonObject
            val messageField = jsonObject?.get("message")
            when (messageField) {
                is JsonPrimitive -> messageField.contentOrNull
                is JsonArray -> messageField.joinToString(", ") { (it as? JsonPrimitive)?.content ?: "" }
                else -> null
            }
        } catch (e: Exception) {
            // A body that is not JSON gives null, so callers use their own fallback message.
            null
        }
    }
}
