package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * With neither used nor current sent, value is 0 because current defaults to 0.
 */
@Serializable
data class SubscriptionUsageMetricDto(
    val current: Int = 0,
    val used: Int? = null,
    val limit: Int? = null
) {
    // Uses "used" when present, otherwise falls back to "current".
    val value: Int
        get() = used ?: current
}
