/*
 * Optional date bounds and a branch filter for reports, all defaulting to null.
 */
package com.evrabex.app.domain.repository

data class ReportRange(val startDate: String? = null, val endDate: String? = null, val branchId: String? = null)
