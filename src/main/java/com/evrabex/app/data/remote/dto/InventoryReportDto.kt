/*
 * Inventory report payload, where absent fields decode to zero totals and an empty movement list.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class InventoryReportDto(
    val current: InventoryReportCurrentDto = InventoryReportCurrentDto(),
    val movements: List<InventoryReportMovementDto> = emptyList()
)
