/*
 * Serializable wrapper pairing a success flag with sync download data.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Absent keys decode as success true and data null.
 */
@Serializable
data class SyncDownloadEnvelopeDto(
    val success: Boolean? = true,
    val data: SyncDownloadResponseDto? = null
)
