/*
 * Serializable payload carrying a single optional reason, which is null when omitted.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class ReasonRequestDto(
    val reason: String? = null,
)
