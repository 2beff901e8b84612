/*
 * Carries one expense category as data that kotlinx serialization can decode and encode.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON with absent keys still decodes, with isActive then true.
 */
@Serializable
data class ExpenseCategoryDto(
    val id: String = "",
    val organizationId: String? = null,
    val name: String = "",
    val code: String? = null,
    val description: String? = null,
    val accountId: String? = null,
    val isActive: Boolean = true
)
