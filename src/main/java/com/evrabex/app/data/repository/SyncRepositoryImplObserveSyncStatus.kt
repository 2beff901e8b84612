package com.evrabex.app.data.repository

import com.evrabex.app.data.local.entity.SyncMetadataEntity
import com.evrabex.app.domain.model.SyncSyncStatus

/**
 * isSyncing is always false; without metadata the timestamp is 0 and the cursor is null.
 */
internal fun syncStatusOf(total: Int, metadata: SyncMetadataEntity?): SyncSyncStatus {
        return SyncSyncStatus(
            pendingCount = total,
            lastSyncTimestamp = metadata?.lastSyncTimestamp ?: 0L,
            lastDownloadCursor = metadata?.lastDownloadCursor,
            isSyncing = false,
            lastError = metadata?.lastSyncError
        )
    }
