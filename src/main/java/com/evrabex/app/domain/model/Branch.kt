/*
 * Serializable branch record belonging to an organization, flagged when it is the default.
 */
package com.evrabex.app.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class Branch(
    val id: String,
    val organizationId: String,
    val name: String,
    val code: String?,
    val isDefault: Boolean,
)
