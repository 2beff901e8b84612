/*
 * Serializable record of one sync operation, pairing an entity type and action with a raw JSON
 * payload.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Properties defaulting to null may be missing from decoded JSON, but data has no default and must
 * be present.
 */
@Serializable
data class SyncOperationDto(
    val operationId: String,
    val entityType: SyncEntityTypeDto,
    val action: SyncOperationActionDto,
    val clientId: String? = null,
    val serverId: String? = null,
    val clientTimestamp: String? = null,
    val data: JsonObject,
)
