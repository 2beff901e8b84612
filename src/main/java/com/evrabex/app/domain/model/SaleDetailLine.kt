/*
 * Holds one sold product line and how much of it can still be returned.
 */
package com.evrabex.app.domain.model

import java.math.BigDecimal
import kotlin.ranges.coerceAtLeast

data class SaleDetailLine(
    val saleItemId: String,
    val productId: String,
    val productName: String,
    val quantity: Double,
    val returnedQuantity: Double,
    val unitPrice: BigDecimal,
    val lineTotal: BigDecimal
) {
    /**
     * Clamped at zero: 5 sold and 2 returned gives 3, but 5 sold and 7 returned gives 0.
     */
    val returnableQuantity: Double
        get() = (quantity - returnedQuantity).coerceAtLeast(0.0)
}
