/*
 * Holds sales totals and a count read from JSON; each field defaults to zero, so an absent key
 * decodes as 0.0 or 0.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReportSalesSummaryInnerDto(
    @SerialName("totalSales") val totalSales: Double = 0.0,
    @SerialName("totalPaid") val totalPaid: Double = 0.0,
    @SerialName("totalDue") val totalDue: Double = 0.0,
    @SerialName("count") val count: Int = 0
)
