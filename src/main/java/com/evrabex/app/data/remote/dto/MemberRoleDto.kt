/*
 * Holds a member's role id and name, both required when decoding.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class MemberRoleDto(
    val id: String,
    val name: String,
)
