/*
 * Holds one payment as plain values, with direction, method and status kept as free strings and
 * both the customer and the supplier fields nullable.
 */
package com.evrabex.app.domain.model

import java.math.BigDecimal

data class PaymentRecord(
    val id: String,
    val paymentNumber: String,
    val direction: String,
    val customerId: String?,
    val customerName: String?,
    val supplierId: String?,
    val supplierName: String?,
    val amount: BigDecimal,
    val method: String,
    val status: String,
    val reference: String?,
    val note: String?,
    val createdAt: String?
)
