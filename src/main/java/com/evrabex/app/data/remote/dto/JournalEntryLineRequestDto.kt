package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/** One debit/credit line in a journal entry request. */
@Serializable
data class JournalEntryLineRequestDto(
    val accountId: String,
    val debit: Double,
    val credit: Double,
    val customerId: String? = null,
    val description: String? = null
)
