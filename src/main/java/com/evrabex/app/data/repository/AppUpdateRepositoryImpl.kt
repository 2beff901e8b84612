/*
 * Asks the update API about this build and turns the reply into an AppUpdateInfo, or into null
 * when no update applies. The server flags and the local version-code comparisons are OR-ed, so
 * either one can announce an update or force one. Blank or missing text and URL fields fall back
 * to built-in defaults. Errors are wrapped in Result, except coroutine cancellation, which is
 * rethrown.
 */
package com.evrabex.app.data.repository

import com.evrabex.app.BuildConfig
import com.evrabex.app.data.remote.api.AppUpdateApiService
import com.evrabex.app.domain.model.AppUpdateInfo
import com.evrabex.app.domain.repository.AppUpdateRepository
import kotlin.coroutines.cancellation.CancellationException

class AppUpdateRepositoryImpl(
    private val apiService: AppUpdateApiService
) : AppUpdateRepository {

    override suspend fun checkForUpdate(): Result<AppUpdateInfo?> {
        return try {
            val platform = "android"
            val currentVersionCode = BuildConfig.VERSION_CODE
            val currentVersionName = BuildConfig.VERSION_NAME

            val response = apiService.checkUpdate(
                platform = platform,
                currentVersionCode = currentVersionCode,
                currentVersionName = currentVersionName
            )

            val dto = response.data
            if (dto != null) {
                // Trust the server flags, or compare the server's version codes with this build
                val actualIsUpdateAvailable = dto.isUpdateAvailable || currentVersionCode < dto.latestVersionCode
                // For example, build 40 with minSupported 42 and isForceUpdate false is forced.
                // Build 42 with the same values and latest 45 gets an optional update.
                val actualIsForceUpdate = dto.isForceUpdate || currentVersionCode < dto.minSupportedVersionCode

                if (actualIsUpdateAvailable) {
                    // Each text field treats a blank string like null. The fallback title depends
                    // on whether the update is forced.
                    val info = AppUpdateInfo(
                        isUpdateAvailable = true,
                        latestVersionCode = dto.latestVersionCode,
                        latestVersionName = dto.latestVersionName,
                        minSupportedVersionCode = dto.minSupportedVersionCode,
                        isForceUpdate = actualIsForceUpdate,
                        title = dto.title?.takeIf { it.isNotBlank() } 
                            ?: if (actualIsForceUpdate) "জরুরি আপডেট প্রয়োজন" else "নতুন আপডেট পাওয়া গেছে!",
                        releaseNotes = dto.releaseNotes?.takeIf { it.isNotBlank() } 
                            ?: "• নতুন ফিচার এবং পারফরম্যান্স উন্নতি করা হয়েছে",
                        downloadUrl = dto.downloadUrl?.takeIf { it.isNotBlank() } 
                            ?: "https://app.example/downloads/app.apk",
                        playStoreUrl = dto.playStoreUrl?.takeIf { it.isNotBlank() } 
                            ?: "https://play.google.com/store/apps/details?id=${BuildConfig.APPLICATION_ID}",
                        source = dto.source
                    )
                    Result.success(info)
                } else {
                    // When nothing newer is reported, this returns success with null, the same
                    // result as a missing payload below.
                    Result.success(null)
                }
            } else {
                Result.success(null)
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancellation keeps propagating instead of becoming a failure
            // result.
            throw e
        } catch (e: Throwable) {
            // Every other Throwable becomes a failure result instead of
            // propagating.
            Result.failure(e)
        }
    }
}
