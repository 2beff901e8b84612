package com.evrabex.app.domain.model

/**
 * Usage snapshot: `used` measured against `limit`. `limit == null` means no cap is known.
 */
data class UsageMetric(
    val label: String,
    val used: Int,
    val limit: Int?,          // null = unlimited / unknown
) {
    /** Fraction 0..1; 0 when unlimited/unknown. */
    val fraction: Float
        get() = if (limit != null && limit > 0) (used.toFloat() / limit).coerceIn(0f, 1f) else 0f
    /**
     * A limit of zero or null never counts as reached; used 12, limit 10 gives true, fraction 1.0.
     */
    val isAtLimit: Boolean get() = limit != null && limit > 0 && used >= limit
}
