/*
 * Journal entry with its lines, as a kotlinx.serialization payload.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Absent fields decode to their defaults: null branch, date and description, POSTED status, no
 * lines.
 */
@Serializable
data class JournalEntryDto(
    val id: String,
    val organizationId: String,
    val branchId: String? = null,
    val entryNumber: String,
    val date: String? = null,
    val description: String? = null,
    val status: String = "POSTED",
    val lines: List<JournalEntryLineDto> = emptyList()
)
