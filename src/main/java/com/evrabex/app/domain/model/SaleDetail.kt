/*
 * Carries a sale with its lines and derives the amount due and whether it can be cancelled or
 * returned.
 */
package com.evrabex.app.domain.model

import java.math.BigDecimal

/**
 * Detalle de venta con las acciones posibles (cancelar / devolución) y los montos.
 */
data class SaleDetail(
    val id: String,
    val saleNumber: String,
    val status: String,
    val customerId: String?,
    val customerName: String?,
    val branchName: String?,
    val totalAmount: BigDecimal,
    val paidAmount: BigDecimal,
    val createdAt: String?,
    val lines: List<SaleDetailLine>
) {
    /**
     * Never negative: 100 total with 120 paid gives 0, not -20.
     */
    val dueAmount: BigDecimal
        get() = totalAmount.subtract(paidAmount).max(BigDecimal.ZERO)

    /**
     * Status is compared case-insensitively.
     */
    val isCancellable: Boolean
        get() = status.equals("COMPLETED", ignoreCase = true) || status.equals("PENDING", ignoreCase = true)

    /**
     * Needs a completed sale and at least one line with quantity left, so no lines gives false.
     */
    val isReturnable: Boolean
        get() = status.equals("COMPLETED", ignoreCase = true) && lines.any { it.returnableQuantity > 0.0 }
}
