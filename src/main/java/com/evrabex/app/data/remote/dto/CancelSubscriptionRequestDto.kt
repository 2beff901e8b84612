package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

// ─── Plans & Billing ─────────────────────────────────────────────────────────

@Serializable
data class CancelSubscriptionRequestDto(
    /** If true, cancel immediately. */
    val immediately: Boolean = false,
    val reason: String? = null
)
