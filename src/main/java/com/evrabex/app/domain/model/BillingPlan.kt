/*
 * A subscription plan with a separate price for each billing cycle and optional limits on
 * branches, staff and products.
 */
package com.evrabex.app.domain.model

import java.math.BigDecimal

data class BillingPlan(
    val code: String,
    val name: String,
    val description: String?,
    val priceMonthly: BigDecimal,
    val priceSixMonths: BigDecimal,
    val priceYearly: BigDecimal,
    val currency: String,
    val maxBranches: Int?,
    val maxStaff: Int?,
    val maxProducts: Int?,
) {
    /**
     * Returns the price field for the given cycle; this when must gain a branch for any new
     * BillingCycle entry.
     */
    fun priceFor(cycle: BillingCycle): BigDecimal = when (cycle) {
        BillingCycle.MONTHLY -> priceMonthly
        BillingCycle.SIX_MONTHS -> priceSixMonths
        BillingCycle.YEARLY -> priceYearly
    }

    /**
     * A plan is free only when both the monthly and yearly prices are zero. signum treats 0.00 as
     * zero, which BigDecimal.equals would not.
     */
    val isFree get() = priceMonthly.signum() == 0 && priceYearly.signum() == 0
}
