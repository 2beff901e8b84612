/*
 * Request body for creating a journal entry, serialized with kotlinx.serialization.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Callers must supply description and lines; every other property has a default.
 */
@Serializable
data class CreateJournalEntryRequestDto(
    val branchId: String? = null,
    val description: String,
    val sourceType: String = "MANUAL",
    val idempotencyKey: String? = null,
    val lines: List<JournalEntryLineRequestDto>
)
