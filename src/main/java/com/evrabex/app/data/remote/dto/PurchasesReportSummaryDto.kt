/*
 * Holds a purchases report summary as three monetary totals, each decoded through
 * LenientDoubleSerializer, plus an integer count.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Every field has a zero default, so keys missing from the input decode as zero.
 */
@Serializable
data class PurchasesReportSummaryDto(
    @Serializable(with = LenientDoubleSerializer::class)
    val totalPurchases: Double = 0.0,
    @Serializable(with = LenientDoubleSerializer::class)
    val totalPaid: Double = 0.0,
    @Serializable(with = LenientDoubleSerializer::class)
    val totalDue: Double = 0.0,
    val count: Int = 0,
)
