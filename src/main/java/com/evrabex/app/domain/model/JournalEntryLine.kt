package com.evrabex.app.domain.model

import java.math.BigDecimal

// =========================================================
// Finance Domain
// =========================================================

data class JournalEntryLine(
    val id: String?,
    val accountId: String,
    val accountName: String?,
    val accountCode: String?,
    val debit: BigDecimal,
    val credit: BigDecimal,
    val description: String?,
)
