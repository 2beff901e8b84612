/*
 * An invoice record with a BigDecimal amount and text fields for its status, dates, provider and
 * transaction.
 */
package com.evrabex.app.domain.model

import java.math.BigDecimal

data class BillingInvoice(
    val id: String,
    val invoiceNumber: String,
    val planName: String?,
    val billingCycle: String?,
    val amount: BigDecimal,
    val currency: String,
    val status: String,
    val paidAt: String?,
    val dueDate: String?,
    val provider: String?,
    val transactionId: String?,
    val createdAt: String?,
) {
    /**
     * Status checks ignore case, so "pending" and "Pending" both count as pending.
     */
    val isPending get() = status.equals("PENDING", ignoreCase = true)
    val isFailed get() = status.equals("FAILED", ignoreCase = true)
}
