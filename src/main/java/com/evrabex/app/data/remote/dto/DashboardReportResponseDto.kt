/*
 * Holds the dashboard totals for sales, collections, receivables, inventory value, expenses and
 * profit, decoded from a remote JSON response with each amount read through
 * FlexibleDoubleSerializer.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Each amount defaults to 0.0, so a key missing from the JSON decodes as 0.0, but the types stay
 * nullable, so callers must still handle null.
 */
@Serializable
data class DashboardReportResponseDto(
    @Serializable(with = FlexibleDoubleSerializer::class)
    val totalSales: Double? = 0.0,
    @Serializable(with = FlexibleDoubleSerializer::class)
    val totalCollections: Double? = 0.0,
    @Serializable(with = FlexibleDoubleSerializer::class)
    val totalReceivables: Double? = 0.0,
    @Serializable(with = FlexibleDoubleSerializer::class)
    val estimatedInventoryValue: Double? = 0.0,
    @Serializable(with = FlexibleDoubleSerializer::class)
    val totalExpenses: Double? = 0.0,
    @Serializable(with = FlexibleDoubleSerializer::class)
    val totalProfit: Double? = 0.0
)
