/*
 * Holds one notification for display; by default it is an unread SYSTEM notice with a preset time
 * label.
 */
package com.evrabex.app.domain.model

data class NotificationItem(
    val id: String,
    val type: NotificationType = NotificationType.SYSTEM,
    val title: String,
    val message: String,
    val isRead: Boolean = false,
    val timeAgo: String = "এখনই"
)
