package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * DTO para línea individual de asiento contable.
 */
@Serializable
data class JournalEntryLineDto(
    val id: String? = null,
    val accountId: String,
    val accountName: String? = null,
    val accountCode: String? = null,
    val debit: Double = 0.0,
    val credit: Double = 0.0,
    val description: String? = null,
)
