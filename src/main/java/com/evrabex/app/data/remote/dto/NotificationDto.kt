/*
 * Models one notification as kotlinx.serialization decodes it from JSON.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Missing keys fall back to defaults (type SYSTEM, isRead false, the rest null), while id, title
 * and message must be present.
 */
@Serializable
data class NotificationDto(
    val id: String,
    val type: String = "SYSTEM",
    val title: String,
    val message: String,
    val userId: String? = null,
    val organizationId: String? = null,
    val entityType: String? = null,
    val entityId: String? = null,
    val isRead: Boolean = false,
    val createdAt: String? = null
)
