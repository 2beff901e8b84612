/*
 * Names the kind of change that a sync operation applies to a record.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
enum class SyncOperationActionDto {
    CREATE,
    UPDATE,
    DELETE
}
