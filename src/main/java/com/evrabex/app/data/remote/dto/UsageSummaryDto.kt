/*
 * Groups four optional usage metrics, and a metric missing from the payload stays null.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class UsageSummaryDto(
    val branches: UsageMetricDto? = null,
    val staff: UsageMetricDto? = null,
    val products: UsageMetricDto? = null,
    val transactions: UsageMetricDto? = null,
)
