/*
 * Holds the customer detail screen state as one immutable snapshot. Totals are computed on each
 * read from the sales list rather than stored.
 */
package com.evrabex.app.ui.customer

import com.evrabex.app.domain.model.SaleDetail
import java.math.BigDecimal

data class CustomerDetailUiState(
    val customerName: String = "",
    val isLoading: Boolean = false,
    val sales: List<SaleDetail> = emptyList(),
    val errorMessage: String? = null,
    val message: String? = null,
    val isWorking: Boolean = false,
    val isArchiveDialogVisible: Boolean = false,
    val isArchived: Boolean = false
) {
    // Net total excludes CANCELLED sales.
    val totalSales: BigDecimal get() =
        sales.filterNot { it.status.equals("CANCELLED", ignoreCase = true) }.fold(BigDecimal.ZERO) { acc, s -> acc.add(s.totalAmount) }
    /**
     * Uses the same case-insensitive status filter as totalSales, so a cancelled sale adds nothing
     * to the due amount. An empty list gives zero.
     */
    val totalDue: BigDecimal get() =
        sales.filterNot { it.status.equals("CANCELLED", ignoreCase = true) }.fold(BigDecimal.ZERO) { acc, s -> acc.add(s.dueAmount) }
}
