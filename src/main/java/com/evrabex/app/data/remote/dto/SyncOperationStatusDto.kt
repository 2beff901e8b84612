/*
 * Serializable outcomes that a single sync operation result can report.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
enum class SyncOperationStatusDto {
    SUCCESS,
    CONFLICT,
    REJECTED,
    SKIPPED
}
