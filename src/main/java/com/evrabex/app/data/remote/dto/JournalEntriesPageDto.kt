/*
 * Holds one page of journal entries with its total, page number and page size.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Absent JSON fields decode to the defaults: total 0, page 1, limit 20, no entries.
 */
@Serializable
data class JournalEntriesPageDto(
    val total: Int = 0,
    val page: Int = 1,
    val limit: Int = 20,
    val entries: List<JournalEntryDto> = emptyList()
)
