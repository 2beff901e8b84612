/*
 * Carries one ledger row with debit, credit and running balance, all kept as strings rather than
 * numbers, for serialization.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Only the nullable fields have defaults, so they alone may be absent when decoding.
 */
@Serializable
data class KhataTransactionDto(
    val id: String,
    val date: String,
    val entryNumber: String,
    val description: String? = null,
    val sourceType: String? = null,
    val sourceId: String? = null,
    val account: String? = null,
    val debit: String,
    val credit: String,
    val runningBalance: String
)
