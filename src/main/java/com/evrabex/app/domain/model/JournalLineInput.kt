/*
 * Carries one journal line's account id, debit and credit amounts, and optional description.
 */
package com.evrabex.app.domain.model

import java.math.BigDecimal

data class JournalLineInput(
    val accountId: String,
    val debit: BigDecimal,
    val credit: BigDecimal,
    val description: String?,
)
