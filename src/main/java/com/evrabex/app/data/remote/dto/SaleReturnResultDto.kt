package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Result of a sale return.
 */
@Serializable
data class SaleReturnResultDto(
    val id: String = "",
    val returnNumber: String? = null,
    @Serializable(with = LenientDoubleSerializer::class)
    val totalAmount: Double = 0.0,
    val settlement: String? = null,
)
