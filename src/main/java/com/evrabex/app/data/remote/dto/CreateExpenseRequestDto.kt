/*
 * Serializable body for creating an expense, with the amount carried as a string.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Only expenseDate, reference and note have null defaults; every other field must be supplied.
 */
@Serializable
data class CreateExpenseRequestDto(
    val branchId: String,
    val expenseDate: String? = null,
    val categoryId: String,
    val amount: String,
    val paymentMethod: String,
    val paymentAccountId: String,
    val reference: String? = null,
    val note: String? = null,
    val idempotencyKey: String
)
