/*
 * Serializable branch record; absent JSON fields decode as empty strings, or null for code.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class MovementBranchDto(
    val id: String = "",
    val name: String = "",
    val code: String? = null,
)
