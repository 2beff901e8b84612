/*
 * Serializable account update body whose name and active flag are both nullable and default to
 * null.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class UpdateAccountRequestDto(
    val name: String? = null,
    val isActive: Boolean? = null,
)
