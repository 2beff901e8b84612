/*
 * Maps an account category code to its Bengali display label, matching case-insensitively.
 */
package com.evrabex.app.ui.ledger

/**
 * Unknown codes are returned unchanged as their raw text.
 */
fun accountCategoryLabel(category: String): String = when (category.uppercase()) {
    "CASH" -> "নগদ"
    "BANK" -> "ব্যাংক"
    "ACCOUNTS_RECEIVABLE" -> "গ্রাহকের কাছে পাওনা"
    "INVENTORY" -> "স্টক"
    "ACCOUNTS_PAYABLE" -> "সাপ্লায়ারের পাওনা"
    "OWNER_EQUITY" -> "মালিকের মূলধন"
    "SALES_REVENUE" -> "বিক্রয় আয়"
    "GENERAL_EXPENSE" -> "সাধারণ খরচ"
    "COST_OF_GOODS_SOLD" -> "বিক্রিত পণ্যের খরচ"
    else -> category
}
