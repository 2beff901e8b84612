package com.evrabex.app.domain.model

import java.math.BigDecimal

/** One product line on a purchase. */
data class PurchaseItemLine(
    val productId: String,
    val productName: String,
    val quantity: BigDecimal,
    val unitCost: BigDecimal,
    val discount: BigDecimal = BigDecimal.ZERO,
    val tax: BigDecimal = BigDecimal.ZERO,
) {
    /** (qty × unit cost) − discount + tax. */
    val totalCost: BigDecimal
        get() = quantity.multiply(unitCost).subtract(discount).add(tax)
}
