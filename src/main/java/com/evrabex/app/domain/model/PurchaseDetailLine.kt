/*
 * Holds one purchased product line: name, fractional quantity, unit cost and total.
 */
package com.evrabex.app.domain.model

import java.math.BigDecimal

data class PurchaseDetailLine(
    val productName: String,
    val quantity: Double,
    val unitCost: BigDecimal,
    val lineTotal: BigDecimal,
)
