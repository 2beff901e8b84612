/*
 * One organization's journal entry: number, status, optional date and description, plus its lines.
 */
package com.evrabex.app.domain.model

data class JournalEntry(
    val id: String,
    val organizationId: String,
    val entryNumber: String,
    val date: String?,
    val description: String?,
    val status: String,
    val lines: List<JournalEntryLine>,
)
