/*
 * Ledger account; all keys are optional, with isActive defaulting to true and the rest to empty
 * strings.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class LedgerAccountDto(
    val id: String = "",
    val code: String = "",
    val name: String = "",
    val type: String = "",
    val category: String = "",
    val isActive: Boolean = true,
)
