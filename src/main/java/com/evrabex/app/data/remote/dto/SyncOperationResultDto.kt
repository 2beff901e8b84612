/*
 * Serializable result of one sync operation; fields that default to null may be absent from the
 * decoded input.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class SyncOperationResultDto(
    val operationId: String,
    val status: SyncOperationStatusDto,
    val entityType: SyncEntityTypeDto,
    val clientId: String? = null,
    val serverId: String? = null,
    val message: String? = null,
    val conflictDetails: SyncConflictDetailsDto? = null
)
