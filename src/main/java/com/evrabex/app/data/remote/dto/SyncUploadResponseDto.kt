package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Summary of a processed sync upload batch, with per-operation results.
 */
@Serializable
data class SyncUploadResponseDto(
    val batchId: String = "",
    val processedCount: Int = 0,
    val successCount: Int = 0,
    val conflictCount: Int = 0,
    val rejectedCount: Int = 0,
    val results: List<SyncOperationResultDto> = emptyList(),
)
