/*
 * Kind of change a sync queue entry records: create, update or delete.
 */
package com.evrabex.app.data.local.entity

enum class SyncQueueAction {
    CREATE,
    UPDATE,
    DELETE
}
