/*
 * Holds one movement row of an inventory report decoded from JSON; any field absent from the
 * payload falls back to an empty or zero default.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class InventoryReportMovementDto(
    val type: String = "",
    @Serializable(with = LenientDoubleSerializer::class)
    val quantity: Double = 0.0,
    val count: Int = 0
)
