/*
 * Expense report totals; totalExpenses decodes leniently, so either a number or a numeric string
 * works.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class ExpensesReportSummaryDto(
    @Serializable(with = LenientDoubleSerializer::class) val totalExpenses: Double = 0.0,
    val count: Int = 0,
)
