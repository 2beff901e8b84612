/*
 * Carries the result of an app update check as a kotlinx.serialization data class.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload missing any key still decodes; only the four text
 * fields may be null.
 */
@Serializable
data class AppUpdateDto(
    val isUpdateAvailable: Boolean = false,
    val latestVersionCode: Int = 1,
    val latestVersionName: String = "1.0.0",
    val minSupportedVersionCode: Int = 1,
    val isForceUpdate: Boolean = false,
    val title: String? = null,
    val releaseNotes: String? = null,
    val downloadUrl: String? = null,
    val playStoreUrl: String? = null,
    val source: String = "website"
)
