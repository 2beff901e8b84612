/*
 * Serializable id and name pair; either field missing from the input decodes as an empty string.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class NamedRefDto(
    val id: String = "",
    val name: String = "",
)
