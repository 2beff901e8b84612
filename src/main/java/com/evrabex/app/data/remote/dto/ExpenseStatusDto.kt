/*
 * Pairs an expense id with its status string, both defaulting to empty.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class ExpenseStatusDto(
    val id: String = "",
    val status: String = "",
)
