/*
 * Holds the fields for creating a loan as a serializable data class, with dates carried as strings
 * and amounts as doubles.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Callers may omit defaulted fields, and kotlinx Json leaves defaulted values out of its output
 * unless encodeDefaults is enabled.
 */
@Serializable
data class CreateLoanRequestDto(
    val lenderType: String,
    val lenderName: String,
    val lenderPhone: String? = null,
    val principalAmount: Double,
    val interestRate: Double = 0.0,
    val totalPayable: Double,
    val totalInstallments: Int,
    val monthlyInstallment: Double,
    val takenDate: String,
    val firstInstallmentDate: String,
    val notes: String? = null
)
