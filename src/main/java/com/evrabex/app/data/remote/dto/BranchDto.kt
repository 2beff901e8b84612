/*
 * Serializable branch; id and name must be present when decoding, while other absent keys fall
 * back to empty, null or false.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class BranchDto(
    val id: String,
    val organizationId: String = "",
    val name: String,
    val code: String? = null,
    val address: String? = null,
    val phone: String? = null,
    val email: String? = null,
    val isDefault: Boolean = false,
    val status: String? = null,
)
