/*
 * Serializable branch data: name and code are required, while email, address and phone default to
 * null and isDefault to false.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreateBranchRequestDto(
    val name: String,
    val code: String,
    val email: String? = null,
    val address: String? = null,
    val phone: String? = null,
    val isDefault: Boolean = false
)
