/*
 * Bundles one customer's KhataTransaction list with BigDecimal opening and outstanding balances
 * and an Int total, which is stored apart from the list.
 */
package com.evrabex.app.domain.model

import java.math.BigDecimal

data class CustomerKhata(
    val customerId: String,
    val customerName: String,
    val customerCode: String?,
    val openingBalance: BigDecimal,
    val outstanding: BigDecimal,
    val total: Int,
    val transactions: List<KhataTransaction>
)
