/*
 * Serializable account record; every field has a default, so keys missing from the JSON still
 * decode.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class AccountRecordDto(
    val id: String = "",
    val code: String = "",
    val name: String = "",
    val type: String = "",
    val category: String = "",
    val isActive: Boolean = true,
    val isSystem: Boolean = false,
)
