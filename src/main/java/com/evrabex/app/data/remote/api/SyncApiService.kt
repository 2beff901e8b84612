/*
 * Declares the Retrofit calls for syncing an organization's data: downloading changes in batches
 * and uploading a batch of local changes. Both put the organization id in the path and in an
 * x-organization-id header.
 */
package com.evrabex.app.data.remote.api

import com.evrabex.app.data.remote.dto.SyncDownloadEnvelopeDto
import com.evrabex.app.data.remote.dto.SyncUploadEnvelopeDto
import com.evrabex.app.data.remote.dto.SyncUploadRequestDto
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface SyncApiService {

    /**
     * A null since omits the parameter, and limit caps one batch at 100 by default. The header
     * defaults to the path's organizationId, so both agree unless a caller passes another value.
     */
    @GET("organizations/{organizationId}/sync/download")
    suspend fun downloadChanges(
        @Path("organizationId") organizationId: String,
        @Query("since") since: String? = null,
        @Query("limit") limit: Int = 100,
        @Header("x-organization-id") orgHeader: String = organizationId
    ): Response<SyncDownloadEnvelopeDto>

    @POST("organizations/{organizationId}/sync/upload")
    suspend fun uploadBatch(
        @Path("organizationId") organizationId: String,
        @Body request: SyncUploadRequestDto,
        @Header("x-organization-id") orgHeader: String = organizationId
    ): Response<SyncUploadEnvelopeDto>
}
