package com.evrabex.app.domain.model

import java.math.BigDecimal

/** A recorded sale with its totals and line items. */
data class SaleRecord(
    val id: String,
    val organizationId: String,
    val branchId: String,
    val branchName: String?,
    val customerId: String?,
    val customerName: String?,
    val customerPhone: String?,
    val saleNumber: String,
    val invoiceNumber: String?,
    val status: String,
    val completedAt: String?,
    val subtotal: BigDecimal,
    val discountAmount: BigDecimal,
    val taxAmount: BigDecimal,
    val totalAmount: BigDecimal,
    val paidAmount: BigDecimal,
    val dueAmount: BigDecimal,
    val note: String?,
    val items: List<SaleRecordItem>
)
