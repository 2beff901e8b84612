/*
 * One organization member's record; every field may be absent from the input and then defaults to
 * null.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class OrganizationMemberDto(
    val status: String? = null,
    val joinedAt: String? = null,
    val role: RoleDto? = null
)
