/*
 * Serializable request body for a journal entry, with sourceType defaulting to MANUAL and branchId
 * optional.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreateManualJournalEntryRequestDto(
    val branchId: String? = null,
    val description: String,
    val sourceType: String = "MANUAL",
    val lines: List<JournalEntryLineRequestDto>
)
