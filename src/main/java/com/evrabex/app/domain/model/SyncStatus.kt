/*
 * Immutable sync-state snapshot; defaults mean idle, nothing pending, no cursor or error.
 */
package com.evrabex.app.domain.model

data class SyncStatus(
    val pendingCount: Int = 0,
    val lastSyncTimestamp: Long = 0,
    val lastDownloadCursor: String? = null,
    val isSyncing: Boolean = false,
    val lastError: String? = null,
)
