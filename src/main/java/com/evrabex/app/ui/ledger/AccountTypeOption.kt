/*
 * Defines five account types, each pairing its API value with a Bengali label and the category
 * codes allowed for that type.
 */
package com.evrabex.app.ui.ledger

/** Account types with their API value, display label and allowed categories. */
enum class AccountTypeOption(
    val apiValue: String,
    val label: String,
    val categories: List<String>,
) {
    ASSET("ASSET", "সম্পদ", listOf("CASH", "BANK", "ACCOUNTS_RECEIVABLE", "INVENTORY")),
    LIABILITY("LIABILITY", "দায়", listOf("ACCOUNTS_PAYABLE")),
    EQUITY("EQUITY", "মূলধন", listOf("OWNER_EQUITY")),
    REVENUE("REVENUE", "আয়", listOf("SALES_REVENUE")),
    EXPENSE("EXPENSE", "খরচ", listOf("GENERAL_EXPENSE", "COST_OF_GOODS_SOLD")),
    ;

    companion object {
        /**
         * Compares case-insensitively, so "asset" gives the ASSET label; an unmatched string is
         * returned as is.
         */
        fun labelFor(type: String): String =
            entries.firstOrNull { it.apiValue.equals(type, ignoreCase = true) }?.label ?: type
    }
}
