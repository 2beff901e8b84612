/*
 * Defines the Retrofit calls for sign-up, login, token refresh, email and password-reset one-time
 * codes, logout, the current user and organizations. Each suspend call returns Response around a
 * DataEnvelope, so an HTTP error comes back as a value whose status the caller checks before
 * reading the envelope. Paths are relative and resolve against the base URL that the Retrofit
 * instance was built with.
 */
package com.evrabex.app.data.remote.api

import com.evrabex.app.data.remote.dto.DataEnvelope
import com.evrabex.app.data.remote.dto.AuthResponseDto
import com.evrabex.app.data.remote.dto.CreateOrganizationRequestDto
import com.evrabex.app.data.remote.dto.GoogleLoginRequestDto
import com.evrabex.app.data.remote.dto.LoginRequestDto
import com.evrabex.app.data.remote.dto.MessageResponseDto
import com.evrabex.app.data.remote.dto.OrganizationDto
import com.evrabex.app.data.remote.dto.PasswordResetConfirmDto
import com.evrabex.app.data.remote.dto.PasswordResetRequestDto
import com.evrabex.app.data.remote.dto.PasswordResetVerifyDto
import com.evrabex.app.data.remote.dto.PasswordResetVerifyResponseDto
import com.evrabex.app.data.remote.dto.RefreshTokenRequestDto
import com.evrabex.app.data.remote.dto.RegisterRequestDto
import com.evrabex.app.data.remote.dto.RegisterResponseDto
import com.evrabex.app.data.remote.dto.ResendOtpRequestDto
import com.evrabex.app.data.remote.dto.UserMeDto
import com.evrabex.app.data.remote.dto.VerifyOtpRequestDto
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface AuthApiService {

    @POST("auth/register")
    suspend fun register(@Body request: RegisterRequestDto): Response<DataEnvelope<RegisterResponseDto>>

    /**
     * Login, Google login and refresh all decode the same AuthResponseDto, so any change to that
     * DTO affects all three flows.
     */
    @POST("auth/login")
    suspend fun login(@Body request: LoginRequestDto): Response<DataEnvelope<AuthResponseDto>>

    @POST("auth/google")
    suspend fun googleLogin(@Body request: GoogleLoginRequestDto): Response<DataEnvelope<AuthResponseDto>>

    @POST("auth/refresh")
    suspend fun refresh(@Body request: RefreshTokenRequestDto): Response<DataEnvelope<AuthResponseDto>>

    @POST("auth/verify-email-otp")
    suspend fun verifyEmailOtp(@Body request: VerifyOtpRequestDto): Response<DataEnvelope<MessageResponseDto>>

    @POST("auth/resend-email-otp")
    suspend fun resendEmailOtp(@Body request: ResendOtpRequestDto): Response<DataEnvelope<MessageResponseDto>>

    @POST("auth/password-reset/request")
    suspend fun requestPasswordReset(@Body request: PasswordResetRequestDto): Response<DataEnvelope<MessageResponseDto>>

    /**
     * Unlike the request and confirm steps, which return only a MessageResponseDto, this step
     * decodes its own PasswordResetVerifyResponseDto.
     */
    @POST("auth/password-reset/verify-otp")
    suspend fun verifyPasswordResetOtp(@Body request: PasswordResetVerifyDto): Response<DataEnvelope<PasswordResetVerifyResponseDto>>

    @POST("auth/password-reset/confirm")
    suspend fun confirmPasswordReset(@Body request: PasswordResetConfirmDto): Response<DataEnvelope<MessageResponseDto>>

    /**
     * Organization creation uses the organizations path rather than auth, yet it sits here with
     * the listing call below.
     */
    @POST("organizations")
    suspend fun createOrganization(@Body request: CreateOrganizationRequestDto): Response<DataEnvelope<OrganizationDto>>

    @GET("auth/me")
    suspend fun getMe(): Response<DataEnvelope<UserMeDto>>

    /**
     * Logout and logout-all are POSTs with no body and no parameters in their signatures.
     */
    @POST("auth/logout")
    suspend fun logout(): Response<DataEnvelope<MessageResponseDto>>

    @POST("auth/logout-all")
    suspend fun logoutAll(): Response<DataEnvelope<MessageResponseDto>>

    /**
     * Returns a plain list inside the envelope and takes no page or limit parameters.
     */
    @GET("organizations")
    suspend fun getOrganizations(): Response<DataEnvelope<List<OrganizationDto>>>

}
