/*
 * Decodes a supplier ledger payload; any absent field defaults to zero or an empty transaction
 * list.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class SupplierKhataDto(
    @Serializable(with = LenientDoubleSerializer::class) val outstanding: Double = 0.0,
    val total: Int = 0,
    val transactions: List<PartyKhataTransactionDto> = emptyList()
)
