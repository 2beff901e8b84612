/*
 * Wraps notifications under a data key, which decodes as an empty list when absent.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class NotificationListResponse(
    val data: List<NotificationDto> = emptyList()
)
