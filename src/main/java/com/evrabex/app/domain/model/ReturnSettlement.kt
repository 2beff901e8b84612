package com.evrabex.app.domain.model

/** How a return is settled. */
enum class ReturnSettlement(val apiValue: String, val label: String) {
    /**
     * apiValue matches the constant name; label is the shown text.
     */
    CASH_REFUND("CASH_REFUND", "নগদ ফেরত"),
    KHATA_CREDIT("KHATA_CREDIT", "খাতায় জমা"),
}
