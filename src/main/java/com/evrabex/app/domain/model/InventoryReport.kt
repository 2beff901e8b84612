/*
 * Holds BigDecimal quantity and value totals with a list of ReportLine entries.
 */
package com.evrabex.app.domain.model

import java.math.BigDecimal

data class InventoryReport(
    val totalQuantity: BigDecimal,
    val estimatedValue: BigDecimal,
    val movements: List<ReportLine>,
)
