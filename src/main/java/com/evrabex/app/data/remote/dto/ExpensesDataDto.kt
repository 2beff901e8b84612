/*
 * Holds a list of ExpenseDto, which is empty when the key is absent.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class ExpensesDataDto(
    val expenses: List<ExpenseDto> = emptyList(),
)
