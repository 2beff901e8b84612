package com.evrabex.app.ui.components

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Locale

/** Money as "৳ 1,234.50": two decimals rounded half-up, a minus sign after the symbol. */
fun formatTaka(amount: BigDecimal): String {
    val format = DecimalFormat("#,##0.00", DecimalFormatSymbols(Locale.US))
    return "৳ " + format.format(amount.setScale(2, RoundingMode.HALF_UP))
}

@JvmName("formatTakaOf")
fun BigDecimal.formatTaka(): String = formatTaka(this)

/**
 * An ISO date or date-time ("2024-05-01" or "2024-05-01T10:15:00Z") as "01 May 2024", from its
 * date part. Null or blank gives "-"; text that is not an ISO date is shown as it is.
 */
fun formatIsoDate(iso: String?): String {
    if (iso.isNullOrBlank()) return "-"
    return try {
        val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { isLenient = false }.parse(iso.take(10))
        SimpleDateFormat("dd MMM yyyy", Locale.US).format(date!!)
    } catch (e: Exception) {
        iso
    }
}

@JvmName("formatIsoDateOf")
fun String?.formatIsoDate(): String = formatIsoDate(this)
