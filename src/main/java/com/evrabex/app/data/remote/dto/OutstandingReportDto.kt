/*
 * Carries customer and supplier outstanding totals, each decoded through LenientDoubleSerializer
 * and defaulting to 0.0 when the key is absent.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class OutstandingReportDto(
    @Serializable(with = LenientDoubleSerializer::class)
    val customerOutstanding: Double = 0.0,
    @Serializable(with = LenientDoubleSerializer::class)
    val supplierOutstanding: Double = 0.0
)
