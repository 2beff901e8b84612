/*
 * Carries one business loan through kotlinx.serialization: lender details, loan terms, repayment
 * progress and its nested LoanPaymentDto payment records, with dates kept as plain strings.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON that leaves a key out still decodes; for example, a
 * missing lenderType becomes "BANK" and a missing totalInstallments becomes 1.
 */
@Serializable
data class BusinessLoanDto(
    val id: String = "",
    val lenderType: String = "BANK",
    val lenderName: String = "",
    val lenderPhone: String? = null,
    val principalAmount: Double = 0.0,
    val interestRate: Double = 0.0,
    val totalPayable: Double = 0.0,
    val totalInstallments: Int = 1,
    val monthlyInstallment: Double = 0.0,
    val takenDate: String = "",
    val firstInstallmentDate: String = "",
    val notes: String? = null,
    val totalPaid: Double = 0.0,
    val remainingAmount: Double = 0.0,
    val paidInstallmentsCount: Int = 0,
    val remainingInstallments: Int = 0,
    val nextDueDate: String? = null,
    val status: String = "ACTIVE",
    val createdAt: String = "",
    val payments: List<LoanPaymentDto> = emptyList()
)
