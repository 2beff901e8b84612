/*
 * One sales report row; all keys are optional, customerName is nullable, and the three amounts are
 * plain doubles defaulting to 0.0.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class ReportSalesDetailItemDto(
    val reference: String = "",
    val source: String = "",
    val date: String = "",
    val customerName: String? = null,
    val itemsSummary: String = "",
    val totalAmount: Double = 0.0,
    val paidAmount: Double = 0.0,
    val dueAmount: Double = 0.0,
)
