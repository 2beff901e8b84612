/*
 * Models a point-of-sale cart whose money totals are recomputed on every read rather than stored.
 * Item sums give the subtotal, discount and tax, which combine into grandTotal, and that feeds the
 * paid and due amounts. Each derived amount is rounded to two decimals half-up.
 */
package com.evrabex.app.domain.model

import java.math.BigDecimal
import java.math.RoundingMode

data class PosCart(
    val items: List<CartItem> = emptyList(),
    val selectedCustomer: Customer? = null,
    val overallDiscount: BigDecimal = BigDecimal.ZERO,
    val overallTax: BigDecimal = BigDecimal.ZERO,
    val paymentOption: PaymentOption = PaymentOption.CASH,
    val customPaidAmount: BigDecimal? = null,
    val note: String? = null
) {
    /**
     * The fold starts from zero, so an empty cart yields 0.00 here and in the other item sums.
     */
    val subtotal: BigDecimal
        get() = items.fold(BigDecimal.ZERO) { acc, item ->
            acc.add(item.lineSubtotal)
        }.setScale(2, RoundingMode.HALF_UP)

    val itemsDiscount: BigDecimal
        get() = items.fold(BigDecimal.ZERO) { acc, item ->
            acc.add(item.discount)
        }.setScale(2, RoundingMode.HALF_UP)

    val totalDiscount: BigDecimal
        get() = itemsDiscount.add(overallDiscount).setScale(2, RoundingMode.HALF_UP)

    val itemsTax: BigDecimal
        get() = items.fold(BigDecimal.ZERO) { acc, item ->
            acc.add(item.lineTax)
        }.setScale(2, RoundingMode.HALF_UP)

    val totalTax: BigDecimal
        get() = itemsTax.add(overallTax).setScale(2, RoundingMode.HALF_UP)

    val grandTotal: BigDecimal
        get() {
            val sub = subtotal
            val discounted = sub.subtract(totalDiscount)
            val withTax = discounted.add(totalTax)
            // A negative result is floored at zero: subtotal 100.00, discount 120.00 and tax 5.00
            // give -15.00, returned as 0.00.
            return withTax.max(BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP)
        }

    // On credit nothing is paid unless a custom amount is given; otherwise the full total is assumed paid.
    val effectivePaidAmount: BigDecimal
        get() {
            val paid = when (paymentOption) {
                PaymentOption.CREDIT -> customPaidAmount ?: BigDecimal.ZERO
                else -> customPaidAmount ?: grandTotal
            }
            // The result is not capped at grandTotal, so an overpayment is kept here.
            return paid.setScale(2, RoundingMode.HALF_UP)
        }

    /**
     * The result is floored at zero: a total of 95.00 on credit with 40.00 paid leaves 55.00,
     * while paying 100.00 leaves 0.00.
     */
    val dueAmount: BigDecimal
        get() = grandTotal.subtract(effectivePaidAmount).max(BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP)
}
