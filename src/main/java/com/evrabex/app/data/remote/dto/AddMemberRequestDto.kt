/*
 * Serializable request body: email and roleId are required, name is optional.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class AddMemberRequestDto(
    val email: String,
    val name: String? = null,
    val roleId: String,
)
