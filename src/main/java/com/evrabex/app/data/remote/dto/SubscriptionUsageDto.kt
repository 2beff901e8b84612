/*
 * Holds subscription usage for branches, staff, products and transactions, each an optional metric
 * decoded from JSON.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Absent keys decode to null instead of failing.
 */
@Serializable
data class SubscriptionUsageDto(
    val branches: SubscriptionUsageMetricDto? = null,
    val staff: SubscriptionUsageMetricDto? = null,
    val products: SubscriptionUsageMetricDto? = null,
    val transactions: SubscriptionUsageMetricDto? = null
)
