/*
 * Billing periods, each pairing an API value with a Bengali display label.
 */
package com.evrabex.app.domain.model

enum class BillingCycle(val apiValue: String, val label: String) {
    MONTHLY("MONTHLY", "মাসিক"),
    SIX_MONTHS("SIX_MONTHS", "৬ মাস"),
    YEARLY("YEARLY", "বার্ষিক");
}
