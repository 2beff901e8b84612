/*
 * Both id and name are nullable and default to null, so a role with either key absent still
 * decodes.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RoleDto(
    @SerialName("id") val id: String? = null,
    @SerialName("name") val name: String? = null
)
