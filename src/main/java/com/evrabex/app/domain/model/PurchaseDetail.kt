/*
 * Carries one purchase with its money amounts, optional supplier, branch and note text, and its
 * product lines.
 */
package com.evrabex.app.domain.model

import java.math.BigDecimal

data class PurchaseDetail(
    val id: String,
    val purchaseNumber: String,
    val status: String,
    val supplierName: String?,
    val branchName: String?,
    val subtotal: BigDecimal,
    val discount: BigDecimal,
    val tax: BigDecimal,
    val freight: BigDecimal,
    val total: BigDecimal,
    val paidAmount: BigDecimal,
    val note: String?,
    val createdAt: String?,
    val lines: List<PurchaseDetailLine>,
) {
    /**
     * Case-insensitively false only for CANCELLED or RETURNED; any other status string, even
     * unknown ones, yields true.
     */
    val isCancellable: Boolean
        get() = !status.equals("CANCELLED", ignoreCase = true) && !status.equals("RETURNED", ignoreCase = true)
}
