/*
 * One ranked row of top products, with quantity and revenue already formatted as text.
 */
package com.evrabex.app.ui.report

data class TopProductReportItem(
    val rank: Int,
    val name: String,
    val qtyText: String,
    val revenueText: String
)
