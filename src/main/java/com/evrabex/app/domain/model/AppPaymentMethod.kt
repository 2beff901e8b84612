/*
 * Lists the payment methods, each pairing an API value with a label shown to users.
 */
package com.evrabex.app.domain.model

enum class AppPaymentMethod(val apiValue: String, val displayName: String) {
    CASH("CASH", "Cash (নগদ)"),
    BANK("BANK", "Bank Transfer"),
    BKASH("BKASH", "bKash"),
    NAGAD("NAGAD", "Nagad"),
    CARD("CARD", "Debit/Credit Card"),
    OTHER("OTHER", "Other")
}
