/*
 * Update body with a single required name field.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class UpdateOrganizationRequestDto(
    val name: String,
)
