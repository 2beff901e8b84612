package com.evrabex.app.ui.report

/**
 * dueText is text, so it cannot be summed or compared numerically without parsing.
 */
data class CustomerReportItem(
    val rank: Int,
    val name: String,
    val phone: String,
    val dueText: String
)
