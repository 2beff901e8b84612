package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

// Could be wrapped: { subscription: {...} } or flat
@Serializable
data class SubscriptionHolderDto(
    val subscription: SubscriptionRecordDto? = null,
    // flat fields (if API returns subscription object directly)
    val id: String? = null,
    val planCode: String? = null,
    val status: String? = null,
    val billingCycle: String? = null,
    val currentPeriodEnd: String? = null,
    val cancelAtPeriodEnd: Boolean = false,
    val trialEnd: String? = null,
    val plan: PlanRecordDto? = null,
)
