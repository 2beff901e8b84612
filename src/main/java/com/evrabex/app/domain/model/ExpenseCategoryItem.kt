/*
 * Expense category entry with an active flag, where the code may be null.
 */
package com.evrabex.app.domain.model

data class ExpenseCategoryItem(
    val id: String,
    val name: String,
    val code: String?,
    val description: String?,
    val isActive: Boolean
)
