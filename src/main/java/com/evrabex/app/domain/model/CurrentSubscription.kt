package com.evrabex.app.domain.model

/**
 * Lean projection of the org's current subscription. [planCode] / [planName]
 * may be null.
 */
data class CurrentSubscription(
    val planCode: String?,
    val planName: String?,
    val status: String,
    val billingCycle: String?,
    val currentPeriodEnd: String?,
    val cancelAtPeriodEnd: Boolean,
    val trialEnd: String?
)
