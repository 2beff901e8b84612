/*
 * Maps each report period choice to a range of ISO date strings that ends today, or to
 * ReportRange's default range for all time.
 */
package com.evrabex.app.ui.report

import com.evrabex.app.domain.repository.ReportRange
import java.time.LocalDate

enum class ReportPeriod(val label: String) {
    THIS_MONTH("এই মাস"),
    LAST_30_DAYS("৩০ দিন"),
    THIS_YEAR("এই বছর"),
    ALL_TIME("সব সময়");

    /**
     * LAST_30_DAYS starts 29 days back, so today and the 29 days before it make 30 days; the month
     * and year ranges start on their first day.
     */
    fun toRange(today: LocalDate): ReportRange = when (this) {
        THIS_MONTH -> ReportRange(today.withDayOfMonth(1).toString(), today.toString())
        LAST_30_DAYS -> ReportRange(today.minusDays(29).toString(), today.toString())
        THIS_YEAR -> ReportRange(today.withDayOfYear(1).toString(), today.toString())
        ALL_TIME -> ReportRange()
    }
}
