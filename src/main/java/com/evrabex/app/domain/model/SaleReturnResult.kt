package com.evrabex.app.domain.model

import java.math.BigDecimal

/** Result of a sale return. */
data class SaleReturnResult(
    val id: String,
    val returnNumber: String?,
    val totalAmount: BigDecimal
)
