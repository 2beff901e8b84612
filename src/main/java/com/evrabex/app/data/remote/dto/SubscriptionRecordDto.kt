/*
 * Holds one subscription record decoded by kotlinx.serialization, with defaults on every field so
 * that missing keys still decode.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Period and trial end dates stay as raw strings, and plan is null when it is absent.
 */
@Serializable
data class SubscriptionRecordDto(
    val id: String = "",
    val planCode: String? = null,
    val status: String = "",
    val billingCycle: String? = null,
    val currentPeriodEnd: String? = null,
    val cancelAtPeriodEnd: Boolean = false,
    val trialEnd: String? = null,
    val plan: PlanRecordDto? = null,
)
