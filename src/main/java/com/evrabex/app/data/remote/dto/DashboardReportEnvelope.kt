/*
 * Wraps a required dashboard report payload; a missing success flag decodes as true.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class DashboardReportEnvelope(
    val success: Boolean = true,
    val data: DashboardReportResponseDto
)
