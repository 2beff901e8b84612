/*
 * Pairs the customer and supplier outstanding totals as exact BigDecimal amounts.
 */
package com.evrabex.app.domain.model

import java.math.BigDecimal

data class OutstandingReport(
    val customerOutstanding: BigDecimal,
    val supplierOutstanding: BigDecimal
)
