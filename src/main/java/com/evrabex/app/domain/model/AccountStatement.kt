/*
 * Pairs a total count with a list of statement lines for one account statement.
 */
package com.evrabex.app.domain.model

data class AccountStatement(
    val total: Int,
    val lines: List<AccountStatementLine>
)
