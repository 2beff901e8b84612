package com.evrabex.app.ui.product

/**
 * Amount and units stay unparsed text, units starting at "1".
 */
data class SellingCostItem(
    val id: String,
    val name: String,
    val allocationMethod: String = "Per Unit",
    val amount: String = "",
    val units: String = "1",
)
