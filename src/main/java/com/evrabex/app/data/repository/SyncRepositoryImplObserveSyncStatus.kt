/*
 * Builds a sync status snapshot from a pending count and optional metadata. With null metadata the
 * timestamp becomes 0 and the cursor and error become null, and isSyncing is always false.
 */
package com.evrabex.app.data.repository

import com.evrabex.app.data.local.entity.SyncMetadataEntity
import com.evrabex.app.domain.model.SyncStatus

internal fun syncStatusOf(total: Int, metadata: SyncMetadataEntity?): SyncStatus {
        return SyncStatus(
            pendingCount = total,
            lastSyncTimestamp = metadata?.lastSyncTimestamp ?: 0L,
            lastDownloadCursor = metadata?.lastDownloadCursor,
            isSyncing = false,
            lastError = metadata?.lastSyncError
        )
    }
