package com.evrabex.app.domain.model

import java.math.BigDecimal

/** A purchase record/bill. BigDecimal money, never float. */
data class PurchaseRecord(
    val id: String,
    val purchaseNumber: String,
    val branchId: String,
    val branchName: String?,
    val supplierId: String?,
    val supplierName: String?,
    val status: String,
    val subtotal: BigDecimal,
    val discount: BigDecimal,
    val tax: BigDecimal,
    val freight: BigDecimal,
    val total: BigDecimal,
    val note: String?,
    val createdAt: String?,
)
