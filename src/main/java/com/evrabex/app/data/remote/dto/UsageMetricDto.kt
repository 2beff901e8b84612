/*
 * Models one serializable usage count with an optional limit, and any of its fields may be absent.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class UsageMetricDto(
    val used: Int? = null,
    val current: Int? = null,
    val limit: Int? = null,
) {
    /**
     * Falls back from used to current, then to 0: used null and current 3 give 3.
     */
    val value: Int
        get() = used ?: current ?: 0
}
