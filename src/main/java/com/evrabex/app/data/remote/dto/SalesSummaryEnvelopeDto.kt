/*
 * Wraps optional sales report data with a success flag; absent JSON fields take these defaults.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class SalesSummaryEnvelopeDto(
    val success: Boolean = true,
    val data: ReportSalesDataDto? = null,
)
