/*
 * Sends the platform (default android) and the current version code and name to app/check-update;
 * because there is no Response wrapper, a non-2xx reply throws HttpException.
 */
package com.evrabex.app.data.remote.api

import com.evrabex.app.data.remote.dto.DataEnvelope
import com.evrabex.app.data.remote.dto.AppUpdateDto
import retrofit2.http.GET
import retrofit2.http.Query

interface AppUpdateApiService {
    @GET("app/check-update")
    suspend fun checkUpdate(
        @Query("platform") platform: String = "android",
        @Query("currentVersionCode") currentVersionCode: Int,
        @Query("currentVersionName") currentVersionName: String,
    ): DataEnvelope<AppUpdateDto>
}
