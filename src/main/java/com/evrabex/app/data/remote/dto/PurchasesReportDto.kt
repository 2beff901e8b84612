/*
 * Pairs a report summary with breakdown rows; absent fields decode to empty defaults.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class PurchasesReportDto(
    val summary: PurchasesReportSummaryDto = PurchasesReportSummaryDto(),
    val breakdown: List<PurchasesReportRowDto> = emptyList(),
)
