/*
 * Pins the taka and date formatters' output: rounding, sign, digit grouping, and the fallbacks for
 * null and non-date input.
 */
package com.evrabex.app.ui.components

import org.junit.Assert.assertEquals
import org.junit.Test
import java.math.BigDecimal

class FormattersTest {

    @Test
    fun formatTaka_roundsHalfUpToPaisaAndKeepsSign() {
        // 1234.565 becomes .57, so rounding is half-up; half-even would give .56. Likewise 0.005
        // becomes 0.01.
        assertEquals("৳ 1,234.57", formatTaka(BigDecimal("1234.565")))
        assertEquals("৳ 0.01", formatTaka(BigDecimal("0.005")))
        assertEquals("৳ 0.00", formatTaka(BigDecimal.ZERO))
        assertEquals("৳ -1,500.00", BigDecimal("-1500").formatTaka())
        assertEquals("৳ 1,000,000.50", BigDecimal("1000000.5").formatTaka())
    }

    @Test
    fun formatIsoDate_showsTheDatePart() {
        assertEquals("16 Dec 2026", formatIsoDate("2026-12-16T23:59:59Z"))
        assertEquals("01 Jan 2027", "2027-01-01".formatIsoDate())
        // Null prints a dash, and text that is not a date comes back unchanged.
        assertEquals("-", formatIsoDate(null))
        assertEquals("soon", formatIsoDate("soon"))
    }
}
