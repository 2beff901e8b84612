/*
 * Answers HTTP 401 responses for OkHttp by retrying the request with a fresh bearer token, or
 * returning null to give up. A mutex makes concurrent 401s refresh only once; later callers see
 * that the stored token no longer matches what they sent and reuse it. A refresh posts the session
 * id and refresh token to the auth/refresh endpoint via rawOkHttpClient, then saves the new
 * tokens. When credentials are missing or the refresh fails, storage is cleared and a
 * session-revoked event is emitted; network errors are rethrown and keep the tokens.
 */
package com.evrabex.app.data.remote.authenticator

import com.evrabex.app.data.local.SecureStorage
import com.evrabex.app.data.remote.dto.DataEnvelope
import com.evrabex.app.data.remote.dto.AuthResponseDto
import com.evrabex.app.data.remote.dto.RefreshTokenRequestDto
import com.evrabex.app.util.JwtHelper
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import okhttp3.Authenticator
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.Route
import java.io.IOException

class TokenAuthenticator(
    private val secureStorage: SecureStorage,
    private val rawOkHttpClient: OkHttpClient,
    private val baseUrl: String
) : Authenticator {

    private val refreshMutex = Mutex()
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * With replay 0, only collectors active at emit time see the event; if there are none, it is
     * lost.
     */
    private val _sessionRevokedEvents = MutableSharedFlow<Unit>(replay = 0, extraBufferCapacity = 1)
    
    val sessionRevokedEvents: SharedFlow<Unit> = _sessionRevokedEvents.asSharedFlow()

    override fun authenticate(route: Route?, response: Response): Request? {
        // Matched by substring, so any path containing the segment counts, e.g. one ending in
        // /v1/auth/login.
        val requestPath = response.request.url.encodedPath

        // Protect login and refresh endpoints. If 401 on those paths, we must not refresh.
        if (requestPath.contains("/auth/login") || requestPath.contains("/auth/refresh")) {
            return null
        }

        val requestAccessToken = response.request.header("Authorization")

        // runBlocking holds the OkHttp thread until the mutex is free and the refresh is done.
        return runBlocking {
            refreshMutex.withLock {
                // Check if token was already refreshed by another concurrent request
                val currentStoredAccessToken = secureStorage.getAccessToken()
                // Example: a request sent "Bearer A" while another caller already stored B, so it
                // is retried with B and no second refresh runs. A request with no Authorization
                // header is also retried with the stored token.
                if (!currentStoredAccessToken.isNullOrBlank() && requestAccessToken != "Bearer $currentStoredAccessToken") {
                    // It has been refreshed by another call
                    return@withLock response.request.newBuilder()
                        .header("Authorization", "Bearer $currentStoredAccessToken")
                        .build()
                }

                // We hold the mutex and no one else has refreshed it yet. Let's refresh.
                val sessionId = secureStorage.getSessionId()
                val refreshToken = secureStorage.getRefreshToken()

                if (sessionId.isNullOrBlank() || refreshToken.isNullOrBlank()) {
                    handleSessionExpired()
                    return@withLock null
                }

                val newAuth = performTokenRefresh(sessionId, refreshToken)
                if (newAuth != null) {
                    // Falls back to the old session id when the new access token yields none.
                    val newSessionId = JwtHelper.extractSessionId(newAuth.accessToken) ?: sessionId
                    // Saving before the mutex is released is what lets waiting requests take the
                    // shortcut above.
                    secureStorage.saveTokens(newAuth.accessToken, newAuth.refreshToken, newSessionId)

                    response.request.newBuilder()
                        .header("Authorization", "Bearer ${newAuth.accessToken}")
                        .build()
                } else {
                    handleSessionExpired()
                    null
                }
            }
        }
    }

    private fun performTokenRefresh(sessionId: String, refreshToken: String): AuthResponseDto? {
        return try {
            // Bases ending in /api or /api/ both give /api/auth/refresh.
            val fullRefreshUrl = if (baseUrl.endsWith("/")) "${baseUrl}auth/refresh" else "$baseUrl/auth/refresh"
            val bodyString = json.encodeToString(RefreshTokenRequestDto.serializer(), RefreshTokenRequestDto(sessionId, refreshToken))

            val request = Request.Builder()
                .url(fullRefreshUrl)
                .post(bodyString.toRequestBody("application/json".toMediaType()))
                .build()

            // use closes the response; a non-2xx status gives null, which ends the session.
            rawOkHttpClient.newCall(request).execute().use { rawResponse ->
                if (rawResponse.isSuccessful) {
                    val responseBody = rawResponse.body?.string()
                    if (!responseBody.isNullOrBlank()) {
                        try {
                            // Try standard envelope format parsing first
                            val envelope = json.decodeFromString(DataEnvelope.serializer(AuthResponseDto.serializer()), responseBody)
                            // If the envelope parses but data is null, the body is read again as a
                            // flat DTO.
                            envelope.data ?: json.decodeFromString(AuthResponseDto.serializer(), responseBody)
                        } catch (e: Exception) {
                            // Fallback to flat DTO
                            json.decodeFromString(AuthResponseDto.serializer(), responseBody)
                        }
                    } else null
                } else null
            }
        } catch (e: IOException) {
            // A network failure fails the call and keeps the stored tokens.
            throw e
        } catch (e: Exception) {
            // Any other failure counts as a failed refresh, which ends the session.
            null
        }
    }

    private fun handleSessionExpired() {
        // Credentials are cleared before the event, so listeners already see a signed-out state.
        secureStorage.clear()
        _sessionRevokedEvents.tryEmit(Unit)
    }
}
