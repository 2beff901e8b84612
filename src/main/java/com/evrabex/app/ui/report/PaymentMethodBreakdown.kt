/*
 * One payment method's label, its share in percent and its packed color value for the report.
 */
package com.evrabex.app.ui.report

data class PaymentMethodBreakdown(
    val name: String,
    val percent: Int,
    val colorHex: Long
)
