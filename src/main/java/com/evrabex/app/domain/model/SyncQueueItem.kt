/*
 * Snapshot of one queued sync operation: entity type and action, JSON payload, idempotency key,
 * queue status with retry count and last error, and timestamps; client and server ids may each be
 * null.
 */
package com.evrabex.app.domain.model

import com.evrabex.app.data.local.entity.SyncQueueAction
import com.evrabex.app.data.local.entity.SyncQueueEntityType
import com.evrabex.app.data.local.entity.SyncQueueStatus

data class SyncQueueItem(
    val operationId: String,
    val organizationId: String,
    val entityType: SyncQueueEntityType,
    val action: SyncQueueAction,
    val clientId: String?,
    val serverId: String?,
    val idempotencyKey: String,
    val payloadJson: String,
    val status: SyncQueueStatus,
    val retryCount: Int,
    val lastError: String?,
    val createdAt: Long,
    val updatedAt: Long
)
