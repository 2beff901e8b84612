/*
 * States a sync queue entry can be in; new entries default to PENDING.
 */
package com.evrabex.app.data.local.entity

enum class SyncQueueStatus {
    PENDING,
    PROCESSING,
    SYNCED,
    CONFLICT,
    REJECTED
}
