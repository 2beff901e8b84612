/*
 * Holds an outstanding BigDecimal amount together with a list of PartyLedgerLine entries.
 */
package com.evrabex.app.domain.model

import java.math.BigDecimal

data class SupplierKhata(
    val outstanding: BigDecimal,
    val lines: List<PartyLedgerLine>,
)
