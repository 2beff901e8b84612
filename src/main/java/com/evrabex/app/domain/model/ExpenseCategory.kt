/*
 * Immutable expense category with a required code, plus an optional description and account id.
 */
package com.evrabex.app.domain.model

data class ExpenseCategory(
    val id: String,
    val name: String,
    val code: String,
    val description: String?,
    val accountId: String?
)
