/*
 * Declares an organization's offline sync queue. Three Flow-returning observers expose the queue
 * items, the pending count and the sync status. Suspend calls enqueue serialized operations,
 * trigger a sync, process uploads and incremental downloads, and retry one operation. New work
 * enters through enqueueOperation with an idempotencyKey, while retryOperation is addressed by
 * operation id alone, without an organizationId.
 */
package com.evrabex.app.domain.repository

import com.evrabex.app.data.local.entity.SyncQueueAction
import com.evrabex.app.data.local.entity.SyncQueueEntityType
import com.evrabex.app.domain.model.SyncQueueItem
import com.evrabex.app.domain.model.SyncStatus
import kotlinx.coroutines.flow.Flow

interface SyncRepository {
    fun observeQueue(organizationId: String): Flow<List<SyncQueueItem>>
    fun observePendingCount(organizationId: String): Flow<Int>
    fun observeSyncStatus(organizationId: String): Flow<SyncStatus>
    suspend fun syncNow(organizationId: String): Result<Unit>
    /**
     * clientId and serverId may be null. payloadJson is passed as already serialized JSON
     * text.
     */
    suspend fun enqueueOperation(
        organizationId: String,
        entityType: SyncQueueEntityType,
        action: SyncQueueAction,
        clientId: String?,
        serverId: String?,
        idempotencyKey: String,
        payloadJson: String,
    ): Result<String>
    suspend fun processPendingUploads(organizationId: String): Result<Int>
    suspend fun processIncrementalDownload(organizationId: String): Result<String>
    suspend fun retryOperation(operationId: String): Result<Unit>
}
