/*
 * Request body for creating an expense category; description defaults to null and isActive to
 * true.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreateExpenseCategoryRequestDto(
    val name: String,
    val code: String,
    val description: String? = null,
    val expenseAccountId: String,
    val isActive: Boolean = true
)
