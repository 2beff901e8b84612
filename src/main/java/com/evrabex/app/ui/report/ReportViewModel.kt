package com.evrabex.app.ui.report

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** Returns a human-readable date range string for the last N days. */
internal fun computeDateRangeText(daysBack: Int): String {
    val calEnd = Calendar.getInstance()
    val calStart = Calendar.getInstance()
    // A zero or negative daysBack leaves a today-to-today range.
    if (daysBack > 0) calStart.add(Calendar.DAY_OF_YEAR, -daysBack)
    // Locale.US keeps month names in English.
    val sdf = SimpleDateFormat("d MMM yyyy", Locale.US)
    return "${sdf.format(calStart.time)} - ${sdf.format(calEnd.time)}"
}

/** Converts English digits to Bengali digits. */
internal fun String.toBengaliDigits(): String {
    val map = mapOf(
        '0' to '০', '1' to '১', '2' to '২', '3' to '৩', '4' to '৪',
        '5' to '৫', '6' to '৬', '7' to '৭', '8' to '৮', '9' to '৯'
    )
    // Characters that are not ASCII digits, such as commas, pass through unchanged.
    return this.map { map[it] ?: it }.joinToString("")
}

/** Formats a BigDecimal to Bengali-number currency string. */
internal fun formatAmount(amount: BigDecimal): String {
    val fmt = NumberFormat.getNumberInstance(Locale.US)
    // Rounds to whole units first, so 1234.5 becomes "1,235" and then "৳ ১,২৩৫".
    val num = fmt.format(amount.setScale(0, RoundingMode.HALF_UP))
    return "৳ $num".toBengaliDigits()
}
