package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * A batch of sync operations to upload.
 */
@Serializable
data class SyncUploadRequestDto(
    val operations: List<SyncOperationDto>
)
