package com.evrabex.app.domain.model

import java.math.BigDecimal

/** A single labelled summary row (e.g. a supplier). */
data class ReportLine(
    val label: String,
    val amount: BigDecimal,
    val secondary: BigDecimal? = null,
)
