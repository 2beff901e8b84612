/*
 * Serializable body pairing a plan code and billing cycle with a provider and transaction id.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class ManualChangePlanRequestDto(
    val planCode: String,
    val billingCycle: String,
    val provider: String,
    val transactionId: String,
)
