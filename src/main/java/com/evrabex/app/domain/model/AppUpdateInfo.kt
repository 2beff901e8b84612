/*
 * Carries update details: whether an update exists, the latest and minimum supported version
 * codes, a force-update flag, release notes, download and store links, and a source.
 */
package com.evrabex.app.domain.model

data class AppUpdateInfo(
    val isUpdateAvailable: Boolean,
    val latestVersionCode: Int,
    val latestVersionName: String,
    val minSupportedVersionCode: Int,
    val isForceUpdate: Boolean,
    val title: String,
    val releaseNotes: String,
    val downloadUrl: String,
    val playStoreUrl: String,
    val source: String
)
