/*
 * Describes one ledger account by code, name, type, category and active flag.
 */
package com.evrabex.app.domain.model

data class LedgerAccount(
    val id: String,
    val code: String,
    val name: String,
    val type: String,
    val category: String,
    val isActive: Boolean,
)
