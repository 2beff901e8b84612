/*
 * Holds an inventory report's current totals, decoded through LenientDoubleSerializer, with each
 * defaulting to 0.0 when missing.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class InventoryReportCurrentDto(
    @Serializable(with = LenientDoubleSerializer::class)
    val totalQuantity: Double = 0.0,
    @Serializable(with = LenientDoubleSerializer::class)
    val estimatedValue: Double = 0.0
)
