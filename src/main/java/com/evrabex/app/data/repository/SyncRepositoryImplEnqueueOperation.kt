/*
 * Adds one operation to the local sync queue by building a pending queue row with a new random
 * operation id and storing it through the repository's queue DAO. On success it returns that id;
 * anything thrown while building or inserting the row comes back as Result.failure instead of
 * escaping.
 */
package com.evrabex.app.data.repository

import com.evrabex.app.data.local.entity.SyncQueueAction
import com.evrabex.app.data.local.entity.SyncQueueEntity
import com.evrabex.app.data.local.entity.SyncQueueEntityType
import com.evrabex.app.data.local.entity.SyncQueueStatus

import java.util.UUID

internal suspend fun SyncRepositoryImpl.enqueueOperationEntry(
        organizationId: String,
        entityType: SyncQueueEntityType,
        action: SyncQueueAction,
        clientId: String?,
        serverId: String?,
        idempotencyKey: String,
        payloadJson: String
    ): Result<String> {
        return try {
            val operationId = UUID.randomUUID().toString()
            syncQueueDao.insertOperation(
                SyncQueueEntity(
                    operationId = operationId,
                    organizationId = organizationId,
                    entityType = entityType,
                    action = action,
                    clientId = clientId ?: UUID.randomUUID().toString(),
                    serverId = serverId,
                    idempotencyKey = idempotencyKey,
                    payloadJson = payloadJson,
                    status = SyncQueueStatus.PENDING,
                    createdAt = System.currentTimeMillis(),
                    updatedAt = System.currentTimeMillis()
                )
            )
            Result.success(operationId)
        } catch (error: Exception) {
            Result.failure(error)
        }
    }
