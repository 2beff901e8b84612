package com.evrabex.app.domain.model

import java.math.BigDecimal

/** One line inside a sale. */
data class SaleRecordItem(
    val productId: String,
    val productName: String,
    val sku: String?,
    val quantity: Double,
    val unitPrice: BigDecimal,
    val lineTotal: BigDecimal,
    val unit: String
)
