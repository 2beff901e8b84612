/*
 * Expense category record; a missing isActive decodes as true, other absent keys as empty or null.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class ExpenseCategoryRecordDto(
    val id: String = "",
    val name: String = "",
    val code: String? = null,
    val description: String? = null,
    val isActive: Boolean = true,
)
