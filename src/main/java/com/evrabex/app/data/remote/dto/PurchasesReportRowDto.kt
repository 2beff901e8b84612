/*
 * One supplier row of a purchases breakdown; every field has a default, so missing keys decode to
 * a null id, an empty name or zero amounts.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class PurchasesReportRowDto(
    val supplierId: String? = null,
    val supplierName: String = "",
    @Serializable(with = LenientDoubleSerializer::class) val total: Double = 0.0,
    @Serializable(with = LenientDoubleSerializer::class) val paidAmount: Double = 0.0,
    @Serializable(with = LenientDoubleSerializer::class) val due: Double = 0.0,
)
