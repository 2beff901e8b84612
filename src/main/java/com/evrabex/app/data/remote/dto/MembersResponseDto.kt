/*
 * Wraps a member list response, where both fields fall back to defaults when missing.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class MembersResponseDto(
    val success: Boolean = true,
    val data: List<MemberDto> = emptyList()
)
