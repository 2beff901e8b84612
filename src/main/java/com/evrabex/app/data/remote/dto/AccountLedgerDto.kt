/*
 * One ledger page with a total count and its transactions; missing fields default to page 1, limit
 * 50 and an empty list.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class AccountLedgerDto(
    val total: Int = 0,
    val page: Int = 1,
    val limit: Int = 50,
    val transactions: List<LedgerTransactionDto> = emptyList()
)
