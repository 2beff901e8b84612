/*
 * One expense entry with a BigDecimal amount and a category held by name, while its reference,
 * note and date may be null.
 */
package com.evrabex.app.domain.model

import java.math.BigDecimal

data class ExpenseRecord(
    val id: String,
    val expenseNumber: String,
    val categoryName: String,
    val amount: BigDecimal,
    val paymentMethod: String,
    val status: String,
    val reference: String?,
    val note: String?,
    val expenseDate: String?
)
