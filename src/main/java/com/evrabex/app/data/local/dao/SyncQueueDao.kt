/*
 * Defines the Room queries for a per-organization queue of pending sync operations and for one
 * sync metadata row per organization. Each queue row moves between SyncQueueStatus values through
 * targeted UPDATE statements. transitionStatus changes a row only if it still has the expected
 * status. Rows left in PROCESSING past a time threshold can be reset to PENDING. The metadata row
 * keeps the download cursor and the time of the last sync.
 */
package com.evrabex.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.evrabex.app.data.local.entity.SyncMetadataEntity
import com.evrabex.app.data.local.entity.SyncQueueEntity
import com.evrabex.app.data.local.entity.SyncQueueStatus
import kotlinx.coroutines.flow.Flow

@Dao
interface SyncQueueDao {

    // --- SyncQueue Operations ---

    @Query("SELECT * FROM sync_queue WHERE organizationId = :orgId AND status = :status ORDER BY createdAt ASC LIMIT :limit")
    suspend fun getOperationsByStatus(orgId: String, status: SyncQueueStatus, limit: Int = 50): List<SyncQueueEntity>

    /**
     * The literal 'PENDING' only matches if status is stored as the enum name, which is Room's
     * default for enums.
     */
    @Query("SELECT COUNT(*) FROM sync_queue WHERE organizationId = :orgId AND status = 'PENDING'")
    suspend fun getPendingCount(orgId: String): Int

    /**
     * Room emits a new count whenever sync_queue changes, so observers see status changes as they
     * happen.
     */
    @Query("SELECT COUNT(*) FROM sync_queue WHERE organizationId = :orgId AND status = :status")
    fun observeCountByStatus(orgId: String, status: SyncQueueStatus): Flow<Int>

    /**
     * On a primary-key conflict, REPLACE deletes the old row and inserts this one, so every column
     * is overwritten, including status.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOperation(entity: SyncQueueEntity)

    /**
     * Matches the row by primary key; if no row has that key, nothing changes.
     */
    @androidx.room.Update
    suspend fun updateOperation(entity: SyncQueueEntity)

    @Query("SELECT * FROM sync_queue WHERE operationId = :operationId")
    suspend fun getOperationById(operationId: String): SyncQueueEntity?

    @Query("UPDATE sync_queue SET status = :status, lastError = :error, updatedAt = :timestamp WHERE operationId = :operationId")
    suspend fun markFailed(operationId: String, status: SyncQueueStatus, error: String?, timestamp: Long = System.currentTimeMillis())

    /**
     * lastError is not cleared here, so it keeps any message left by an earlier failure.
     */
    @Query("""
        UPDATE sync_queue
        SET status = 'SYNCED', serverId = :serverId, updatedAt = :timestamp
        WHERE operationId = :operationId
    """)
    suspend fun markSynced(operationId: String, serverId: String?, timestamp: Long = System.currentTimeMillis())

    @Query("""
        UPDATE sync_queue
        SET status = 'PENDING', lastError = NULL, updatedAt = :timestamp
        WHERE operationId = :operationId
    """)
    suspend fun resetToPending(operationId: String, timestamp: Long = System.currentTimeMillis())

    @Query("""
        UPDATE sync_queue
        SET status = :newStatus, lastError = NULL, updatedAt = :timestamp
        WHERE operationId = :operationId AND status = :expectedCurrentStatus
    """)
    /**
     * Works as a compare-and-set: if a row is PENDING, the first call of (id, PENDING, PROCESSING)
     * returns 1 and a repeat returns 0, because the status no longer matches.
     */
    suspend fun transitionStatus(
        operationId: String,
        expectedCurrentStatus: SyncQueueStatus,
        newStatus: SyncQueueStatus,
        timestamp: Long = System.currentTimeMillis()
    ): Int // Returns 0 if status didn't match, 1 if updated

    @Query("""
        UPDATE sync_queue
        SET status = 'PENDING', lastError = NULL, updatedAt = :timestamp
        WHERE organizationId = :orgId AND status = 'PROCESSING' AND updatedAt < :staleThreshold
    """)
    /**
     * A row qualifies when updatedAt is strictly below staleThreshold, for example now minus
     * 600000 ms for rows untouched for ten minutes; the result is the number of rows reset.
     */
    suspend fun recoverStaleProcessingOperations(
        orgId: String,
        staleThreshold: Long,
        timestamp: Long = System.currentTimeMillis()
    ): Int

    /**
     * The query has no ORDER BY, so if several rows share a clientId, SQL does not define which
     * one is returned.
     */
    @Query("SELECT * FROM sync_queue WHERE clientId = :clientId LIMIT 1")
    suspend fun getOperationByClientId(clientId: String): SyncQueueEntity?

    // --- SyncMetadata Operations ---

    @Query("SELECT * FROM sync_metadata WHERE organizationId = :orgId")
    suspend fun getMetadata(orgId: String): SyncMetadataEntity?

    @Query("SELECT * FROM sync_metadata WHERE organizationId = :orgId")
    fun observeMetadata(orgId: String): Flow<SyncMetadataEntity?>

    /**
     * Replaces the whole metadata row, so any field the caller omits falls back to the value
     * passed in.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveMetadata(metadata: SyncMetadataEntity)

    /**
     * Updates nothing if the organization has no metadata row yet, so saveMetadata must create
     * that row first.
     */
    @Query("UPDATE sync_metadata SET lastDownloadCursor = :cursor, lastSyncTimestamp = :timestamp WHERE organizationId = :orgId")
    suspend fun updateCursor(orgId: String, cursor: String, timestamp: Long = System.currentTimeMillis())

    @Query("SELECT * FROM sync_queue WHERE organizationId = :orgId ORDER BY createdAt DESC")
    fun observeAllOperations(orgId: String): Flow<List<SyncQueueEntity>>
}
