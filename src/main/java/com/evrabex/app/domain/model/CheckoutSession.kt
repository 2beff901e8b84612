/*
 * Holds a checkout URL, its BigDecimal amount and an optional invoice number.
 */
package com.evrabex.app.domain.model

import java.math.BigDecimal

data class CheckoutSession(
    val checkoutUrl: String,
    val invoiceNumber: String?,
    val amount: BigDecimal
)
