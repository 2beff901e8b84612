/*
 * Serializable record of a member's user id, name and email, all required.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class MemberUserDto(
    val id: String,
    val name: String,
    val email: String
)
