/*
 * Describes one account by id, code, name, type and category, plus active and system flags.
 */
package com.evrabex.app.domain.model

data class AccountItem(
    val id: String,
    val code: String,
    val name: String,
    val type: String,
    val category: String,
    val isActive: Boolean,
    val isSystem: Boolean
)
