/*
 * Serializable checkout request: planCode and billingCycle must be given, while both URLs default
 * to null.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionCheckoutRequestDto(
    val planCode: String,
    val billingCycle: String,
    val successUrl: String? = null,
    val cancelUrl: String? = null,
)
