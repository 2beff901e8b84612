package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Response envelope wrapping a [SyncUploadResponseDto].
 */
@Serializable
data class SyncUploadEnvelopeDto(
    val success: Boolean? = true,
    val data: SyncUploadResponseDto? = null
)
