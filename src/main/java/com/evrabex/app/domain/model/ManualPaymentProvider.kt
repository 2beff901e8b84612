/*
 * Lists manual payment providers, each pairing an apiValue string with a display label.
 */
package com.evrabex.app.domain.model

enum class ManualPaymentProvider(
    val apiValue: String,
    val label: String,
) {
    BKASH("BKASH", "bKash"),
    NAGAD("NAGAD", "Nagad"),
    MANUAL("MANUAL", "অন্যান্য / ব্যাংক"),
}
