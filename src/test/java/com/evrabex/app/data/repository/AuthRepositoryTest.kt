package com.evrabex.app.data.repository

import com.evrabex.app.testsupport.AppTest
import com.evrabex.app.testsupport.TEST_PASSWORD
import com.evrabex.app.testsupport.uniqueEmail
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import java.io.IOException
import kotlinx.coroutines.withTimeout
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class AuthRepositoryTest : AppTest() {

    @Test
    fun registerVerifySignInCreateOrganizationRestoreAndLogout() = runBlocking {
        val auth = container.authRepository
        val email = uniqueEmail()
        // The returned userId is what the OTP calls take, not the email.
        val reg = auth.register("Owner", email, TEST_PASSWORD).getOrThrow()
        // A wrong code is refused with the server's own message.
        assertEquals("Invalid OTP", auth.verifyEmailOtp(reg.userId, "000000").exceptionOrNull()?.message)
        auth.resendEmailOtp(reg.userId).getOrThrow()
        auth.verifyEmailOtp(reg.userId, server.otpFor(email)!!).getOrThrow()

        auth.login(email, TEST_PASSWORD).getOrThrow()
        assertEquals(email, auth.sessionState.value?.user?.email)
        val org = auth.createOrganization("Corner Shop").getOrThrow()
        // Creating an organization also stores its id as the active one, which restoreSession
        // reads back later.
        assertEquals(org.id, container.secureStorage.getActiveOrganizationId())
        assertEquals(listOf("Corner Shop"), auth.fetchOrganizations().getOrThrow().map { it.name })

        // A fresh repository (as after a restart) rebuilds the session and active organization.
        val restored = AuthRepositoryImpl(container.authApiService, container.secureStorage,
            container.tokenAuthenticator.sessionRevokedEvents)
        // This new instance shares only the API service, storage and revocation events with the
        // container, so anything it restores must come from storage.
        assertNotNull(restored.restoreSession().getOrThrow())
        assertEquals(org.id, restored.activeOrganizationState.value?.id)

        auth.logout().getOrThrow()
        assertNull(auth.sessionState.value)
        assertNull(container.secureStorage.getAccessToken())
        // With no stored session, restoreSession succeeds with null rather than failing.
        assertNull(auth.restoreSession().getOrThrow())
    }

    @Test
    fun loginErrorsAndPasswordResetUseTheServersAnswers() = runBlocking {
        val auth = container.authRepository
        val email = uniqueEmail()
        val reg = auth.register("Owner", email, TEST_PASSWORD).getOrThrow()
        // The server's refusal text reaches the caller unchanged as the Result's exception
        // message.
        assertEquals("Please verify your email before logging in",
            auth.login(email, TEST_PASSWORD).exceptionOrNull()?.message)
        auth.verifyEmailOtp(reg.userId, server.otpFor(email)!!).getOrThrow()
        assertEquals("Invalid email or password", auth.login(email, "wrong-pass").exceptionOrNull()?.message)
        assertEquals("Email already registered", auth.register("Other", email, TEST_PASSWORD).exceptionOrNull()?.message)

        auth.requestPasswordReset(email).getOrThrow()
        // The reset OTP is exchanged for a token, and confirmPasswordReset needs that token, not
        // the OTP.
        val token = auth.verifyPasswordResetOtp(email, server.otpFor(email)!!).getOrThrow()
        auth.confirmPasswordReset(token, "NewSecret456!").getOrThrow()
        assertEquals("Invalid email or password", auth.login(email, TEST_PASSWORD).exceptionOrNull()?.message)
        auth.login(email, "NewSecret456!").getOrThrow()
        assertNotNull(auth.sessionState.value)
    }

    @Test
    fun anExpiredAccessTokenIsRefreshedAndARevokedSessionEndsTheLocalSession() = runBlocking {
        val auth = container.authRepository
        // The one-second TTL applies only while newShop signs in, so only that access token is
        // short-lived; finally restores fifteen minutes for every later login.
        server.accessTokenTtlSeconds = 1
        val expired = try {
            newShop()
            container.secureStorage.getAccessToken()
        } finally { server.accessTokenTtlSeconds = 15 * 60L }
        // 2.1 seconds is past the one-second TTL with some margin, so the stored token has
        // certainly expired.
        Thread.sleep(2100)
        // The 401 makes TokenAuthenticator refresh the tokens and repeat the call.
        auth.fetchCurrentUser().getOrThrow()
        assertNotEquals(expired, container.secureStorage.getAccessToken())

        // A refresh that fails on the network fails the call and keeps the session.
        val token = container.secureStorage.getAccessToken()
        val request = Request.Builder().url(server.baseUrl + "auth/me").header("Authorization", "Bearer $token").build()
        // A 401 for auth/me carrying the current token is built by hand, so that authenticate can
        // be called directly without making a real request.
        val unauthorized = Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(401).message("Unauthorized").build()
        server.offline = true
        try {
            // With the server offline the refresh fails, and authenticate throws the IOException
            // instead of returning null.
            assertThrows(IOException::class.java) { container.tokenAuthenticator.authenticate(null, unauthorized) }
        } finally { server.offline = false }
        // A network failure leaves the stored tokens in place.
        assertEquals(token, container.secureStorage.getAccessToken())

        // Signed out everywhere (e.g. from another device): the refresh is refused, the session ends.
        container.authApiService.logoutAll()
        assertEquals(true, auth.fetchCurrentUser().isFailure)
        // The session ends through an event that may arrive after fetchCurrentUser returns, so the
        // test waits up to five seconds for null instead of checking at once.
        withTimeout(5_000) { auth.sessionState.first { it == null } }
        assertNull(container.secureStorage.getAccessToken())
    }
}
