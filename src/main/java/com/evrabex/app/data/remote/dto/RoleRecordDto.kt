/*
 * Serializable role record in which every field has a default, so input missing any field still
 * decodes.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class RoleRecordDto(
    val id: String = "",
    val name: String = "",
    val description: String? = null,
    val isSystem: Boolean = false
)
