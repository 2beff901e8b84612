/*
 * Serializable expenses report whose fields fall back to a fresh summary and an empty breakdown
 * when missing from input.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class ExpensesReportDto(
    val summary: ExpensesReportSummaryDto = ExpensesReportSummaryDto(),
    val breakdown: List<ExpensesReportRowDto> = emptyList(),
)
