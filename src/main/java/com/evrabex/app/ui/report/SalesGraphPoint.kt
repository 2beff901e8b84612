/*
 * One day's point on the sales graph: a day label and the amount in thousands.
 */
package com.evrabex.app.ui.report

data class SalesGraphPoint(
    val dayLabel: String,
    val amountK: Float
)
