/*
 * Carries an optional response message, which is null when the input omits it.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class MessageResponseDto(
    val message: String? = null
)
