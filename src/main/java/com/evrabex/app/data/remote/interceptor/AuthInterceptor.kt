/*
 * Decorates each outgoing OkHttp request with values read from SecureStorage at call time, so a
 * new token or organization applies to the next request without rebuilding the client.
 */
package com.evrabex.app.data.remote.interceptor

import com.evrabex.app.data.local.SecureStorage
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds bearer auth + org context.
 * Skips the login and refresh endpoints.
 */
class AuthInterceptor(
    private val secureStorage: SecureStorage
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val encodedPath = originalRequest.url.encodedPath

        // This is a substring test, so any path that contains these segments anywhere skips header
        // injection entirely.
        val isAuthEndpoint =
            encodedPath.contains("/auth/login") ||
            encodedPath.contains("/auth/refresh")

        if (isAuthEndpoint) {
            return chain.proceed(originalRequest)
        }

        val requestBuilder = originalRequest.newBuilder()

        val accessToken = secureStorage.getAccessToken()
        // A header the caller already set is kept. A missing or blank stored value adds nothing,
        // and the request goes out without it.
        if (!accessToken.isNullOrBlank() && originalRequest.header("Authorization") == null) {
            requestBuilder.header("Authorization", "Bearer $accessToken")
        }

        val activeOrgId = secureStorage.getActiveOrganizationId()
        if (!activeOrgId.isNullOrBlank() && originalRequest.header("x-organization-id") == null) {
            requestBuilder.header("x-organization-id", activeOrgId)
        }

        return chain.proceed(requestBuilder.build())
    }
}
