/*
 * Holds the purchase screen's state: loaded purchases, suppliers, branches and products, dialog
 * and submission flags, messages, and a draft purchase. Discount, tax and freight stay as raw
 * text, and subtotal and grandTotal are recomputed from the draft on every read.
 */
package com.evrabex.app.ui.purchase

import com.evrabex.app.domain.model.Branch
import com.evrabex.app.domain.model.Product
import com.evrabex.app.domain.model.PurchaseItemLine
import com.evrabex.app.domain.model.PurchaseRecord
import com.evrabex.app.domain.model.Supplier
import java.math.BigDecimal
import java.util.UUID

/**
 * activeIdempotencyKey gets a fresh random UUID whenever an instance is built without one, while
 * copy() carries the existing key over.
 */
data class PurchaseUiState(
    val isLoading: Boolean = false,
    val purchases: List<PurchaseRecord> = emptyList(),
    val suppliers: List<Supplier> = emptyList(),
    val branches: List<Branch> = emptyList(),
    val availableProducts: List<Product> = emptyList(),
    val errorMessage: String? = null,
    val showCreateDialog: Boolean = false,
    val isSubmittingPurchase: Boolean = false,
    val successMessage: String? = null,
    val selectedBranchId: String? = null,
    val selectedSupplierId: String? = null,
    val draftItems: List<PurchaseItemLine> = emptyList(),
    val purchaseDiscount: String = "0",
    val purchaseTax: String = "0",
    val purchaseFreight: String = "0",
    val purchaseNote: String = "",
    val activeIdempotencyKey: String = UUID.randomUUID().toString()
) {
    /**
     * Folds each line's totalCost onto zero, so an empty draft gives zero.
     */
    val subtotal: BigDecimal get() = draftItems.fold(BigDecimal.ZERO) { acc, item -> acc.add(item.totalCost) }
    val grandTotal: BigDecimal get() {
        // Unparseable amounts count as zero
        val disc = purchaseDiscount.toDoubleOrNull()?.let { BigDecimal.valueOf(it) } ?: BigDecimal.ZERO
        val tax = purchaseTax.toDoubleOrNull()?.let { BigDecimal.valueOf(it) } ?: BigDecimal.ZERO
        val freight = purchaseFreight.toDoubleOrNull()?.let { BigDecimal.valueOf(it) } ?: BigDecimal.ZERO
        // Discount is subtracted and tax and freight are added, e.g. subtotal 100, discount "5",
        // tax "abc", freight "2" gives 97.
        return subtotal.subtract(disc).add(tax).add(freight)
    }
}
