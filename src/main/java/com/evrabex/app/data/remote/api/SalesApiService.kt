/*
 * Declares the Retrofit calls for an organization's sales and branches: a filtered, paged sale
 * list, fetching or creating one sale, and listing or creating branches. Every path is scoped by
 * the organizationId segment, and each call returns the raw Response so callers handle HTTP errors
 * themselves.
 */
package com.evrabex.app.data.remote.api

import com.evrabex.app.data.remote.dto.BranchEnvelopeDto
import com.evrabex.app.data.remote.dto.BranchPageEnvelope
import com.evrabex.app.data.remote.dto.CreateBranchRequestDto
import com.evrabex.app.data.remote.dto.CreateSaleRequestDto
import com.evrabex.app.data.remote.dto.SaleEnvelopeDto
import com.evrabex.app.data.remote.dto.SalesPageEnvelope
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface SalesApiService {
    /**
     * Only non-null filters reach the URL; calling with just an organizationId requests page 1
     * with 20 items and no filtering.
     */
    @GET("organizations/{organizationId}/sales")
    suspend fun getSales(
        @Path("organizationId") organizationId: String,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 20,
        @Query("search") search: String? = null,
        @Query("branchId") branchId: String? = null,
        @Query("status") status: String? = null,
        @Query("customerId") customerId: String? = null
    ): Response<SalesPageEnvelope>

    /**
     * The request body is serialized by whatever converter the Retrofit instance was built with.
     */
    @POST("organizations/{organizationId}/sales")
    suspend fun createSale(
        @Path("organizationId") organizationId: String,
        @Body request: CreateSaleRequestDto
    ): Response<SaleEnvelopeDto>

    @GET("organizations/{organizationId}/sales/{saleId}")
    suspend fun getSale(
        @Path("organizationId") organizationId: String,
        @Path("saleId") saleId: String
    ): Response<SaleEnvelopeDto>

    /**
     * No page or limit is sent here, so the server's own paging decides how many branches come
     * back.
     */
    @GET("organizations/{organizationId}/branches")
    suspend fun getBranches(
        @Path("organizationId") organizationId: String
    ): Response<BranchPageEnvelope>

    @POST("organizations/{organizationId}/branches")
    suspend fun createBranch(
        @Path("organizationId") organizationId: String,
        @Body request: CreateBranchRequestDto
    ): Response<BranchEnvelopeDto>
}
