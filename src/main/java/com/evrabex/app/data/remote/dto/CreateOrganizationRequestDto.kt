/*
 * Serializable request body carrying only the new organization's name.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreateOrganizationRequestDto(
    val name: String
)
