/*
 * One category's expense total; amount accepts a JSON number or a numeric string through
 * LenientDoubleSerializer.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class ExpensesReportRowDto(
    val categoryName: String = "",
    @Serializable(with = LenientDoubleSerializer::class) val amount: Double = 0.0,
)
