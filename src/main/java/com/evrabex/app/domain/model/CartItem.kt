/*
 * Cart line whose subtotal, tax and total are recomputed from its fields on every read, each
 * rounded half-up to two decimals.
 */
package com.evrabex.app.domain.model

import java.math.BigDecimal
import java.math.RoundingMode

data class CartItem(
    val product: Product,
    val quantity: Int,
    val unitPrice: BigDecimal,
    val discount: BigDecimal = BigDecimal.ZERO,
    val taxRate: BigDecimal = BigDecimal.ZERO,
) {
    val lineSubtotal: BigDecimal
        get() = unitPrice.multiply(BigDecimal(quantity)).setScale(2, RoundingMode.HALF_UP)

    val lineTax: BigDecimal
        get() = lineSubtotal.multiply(taxRate).divide(BigDecimal(100), 2, RoundingMode.HALF_UP)

    /**
     * Tax comes from the pre-discount subtotal, so 2 × 5.00 at rate 10 with discount 1.00 gives
     * 10.00 − 1.00 + 1.00 = 10.00.
     */
    val lineTotal: BigDecimal
        get() = lineSubtotal.subtract(discount).add(lineTax).setScale(2, RoundingMode.HALF_UP)
}
