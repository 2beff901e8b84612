/*
 * Holds one expense record as a serializable value, with nested category details that may be
 * absent.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding tolerates missing keys. The amount stays text,
 * defaulting to "0.00", rather than a numeric type.
 */
@Serializable
data class ExpenseDto(
    val id: String = "",
    val expenseNumber: String = "",
    val organizationId: String = "",
    val branchId: String = "",
    val categoryId: String = "",
    val amount: String = "0.00",
    val paymentMethod: String = "CASH",
    val status: String = "COMPLETED",
    val reference: String? = null,
    val note: String? = null,
    val expenseDate: String? = null,
    val category: ExpenseCategoryDto? = null,
)
