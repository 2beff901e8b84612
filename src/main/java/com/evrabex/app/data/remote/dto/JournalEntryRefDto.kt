package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/** Minimal journal entry reference. */
@Serializable
data class JournalEntryRefDto(
    val id: String = "",
    val entryNumber: String = "",
    val status: String = ""
)
