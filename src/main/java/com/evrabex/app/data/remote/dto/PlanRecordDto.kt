/*
 * Holds one plan record decoded by kotlinx.serialization, where each field has a default so a
 * missing key takes that value; the three prices are decoded through LenientDoubleSerializer.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * The three max limits default to null, not zero, so an absent limit stays distinct from a limit
 * of 0.
 */
@Serializable
data class PlanRecordDto(
    val id: String = "",
    val code: String = "",
    val name: String = "",
    val description: String? = null,
    @Serializable(with = LenientDoubleSerializer::class)
    val priceMonthly: Double = 0.0,
    @Serializable(with = LenientDoubleSerializer::class)
    val priceSixMonths: Double = 0.0,
    @Serializable(with = LenientDoubleSerializer::class)
    val priceYearly: Double = 0.0,
    val currency: String = "BDT",
    val maxBranches: Int? = null,
    val maxStaff: Int? = null,
    val maxProducts: Int? = null,
    val isActive: Boolean = true,
    val isPublic: Boolean = true,
    val sortOrder: Int = 0
)
