/*
 * Carries subscription details decoded by kotlinx.serialization.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Absent fields fall back to FREE, ACTIVE or null.
 */
@Serializable
data class SubscriptionDetailsDto(
    val id: String? = null,
    val planCode: String = "FREE",
    val status: String = "ACTIVE",
    val currentPeriodEnd: String? = null
)
