/*
 * Serializable expenses response envelope carrying an optional payload and paging metadata.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class ExpensesEnvelopeDto(
    val success: Boolean? = true,
    val data: ExpensesDataDto? = null,
    val meta: PageMetaDto? = null,
) {
    /**
     * Yields an empty list rather than null when data is missing.
     */
    val items: List<ExpenseDto>
        get() = data?.expenses ?: emptyList()
}
