/*
 * Editable category field values; with no expense account chosen, expenseAccountId is null.
 */
package com.evrabex.app.ui.expense

data class ExpenseCategoryForm(
    val name: String = "",
    val code: String = "",
    val description: String = "",
    val expenseAccountId: String? = null
)
