/*
 * Holds one role's identifier, name, optional description and system-role flag.
 */
package com.evrabex.app.domain.model

data class RoleItem(
    val id: String,
    val name: String,
    val description: String?,
    val isSystem: Boolean
)
