package com.evrabex.app.ui.product

/**
 * Visible only in this file; amount and units stay unparsed text, units starting at "1".
 */
private data class SellingCostItem(
    val id: String,
    val name: String,
    val method: String = "Per Unit",
    val amount: String = "",
    val units: String = "1",
)
