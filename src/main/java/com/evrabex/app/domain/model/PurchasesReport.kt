package com.evrabex.app.domain.model

import java.math.BigDecimal

/** Purchases summary. */
data class PurchasesReport(
    val totalPurchases: BigDecimal,
    val totalPaid: BigDecimal,
    val totalDue: BigDecimal,
    val count: Int,
    val bySupplier: List<ReportLine>,
)
