/*
 * Room entity keeping one sync-progress row per organization: the last download cursor, the last
 * sync time and the last error.
 */
package com.evrabex.app.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "sync_metadata", indices = [Index(value = ["organizationId"], unique = true)])
data class SyncMetadataEntity(
    @PrimaryKey val organizationId: String,
    val lastDownloadCursor: String? = null,
    val lastSyncTimestamp: Long = 0,
    val lastSyncError: String? = null
)
