/*
 * Organization record decoded with kotlinx.serialization; id, name, slug and status are required,
 * while members defaults to null when absent.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class OrganizationDto(
    val id: String,
    val name: String,
    val slug: String,
    val status: String,
    val members: List<OrganizationMemberDto>? = null
)
