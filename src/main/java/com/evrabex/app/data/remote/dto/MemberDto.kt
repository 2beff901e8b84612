/*
 * Holds one membership that links an organization, a user and a role by their ids.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Nested user, role and createdAt default to null when the input omits them.
 */
@Serializable
data class MemberDto(
    val id: String,
    val organizationId: String,
    val userId: String,
    val roleId: String,
    val user: MemberUserDto? = null,
    val role: MemberRoleDto? = null,
    val createdAt: String? = null,
)
