/*
 * Serializable organization record, where absent keys decode to an empty id and name, and the
 * other fields decode to null.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class OrganizationRecordDto(
    val id: String = "",
    val name: String = "",
    val slug: String? = null,
    val status: String? = null,
    val createdAt: String? = null
)
