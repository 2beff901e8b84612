/*
 * Room entity for one queued outgoing change, tagged by organization, entity type and action,
 * holding its JSON payload.
 */
package com.evrabex.app.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A second row with an existing idempotencyKey violates the unique index.
 */
@Entity(
    tableName = "sync_queue",
    indices = [
        Index(value = ["organizationId", "status"]),
        Index(value = ["organizationId", "createdAt"]),
        Index(value = ["idempotencyKey"], unique = true)
    ]
)
/**
 * New rows start PENDING with zero retries, and both timestamps are set to construction time in
 * epoch milliseconds.
 */
data class SyncQueueEntity(
    @PrimaryKey val operationId: String,
    val organizationId: String,
    val entityType: SyncQueueEntityType,
    val action: SyncQueueAction,
    val clientId: String?,
    val serverId: String?,
    val idempotencyKey: String,
    val payloadJson: String,
    val status: SyncQueueStatus = SyncQueueStatus.PENDING,
    val retryCount: Int = 0,
    val lastError: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
