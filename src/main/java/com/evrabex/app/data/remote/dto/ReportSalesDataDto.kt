/*
 * Sales report payload; an absent summary gets a no-argument summary, and absent entries an empty
 * list.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class ReportSalesDataDto(
    val summary: ReportSalesSummaryInnerDto = ReportSalesSummaryInnerDto(),
    val entries: List<ReportSalesDetailItemDto> = emptyList(),
)
