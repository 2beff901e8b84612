/*
 * Wraps a TrialBalanceResponseDto, which may be absent or null.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class TrialBalanceEnvelope(
    val success: Boolean = true,
    val data: TrialBalanceResponseDto? = null,
)
