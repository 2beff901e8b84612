/*
 * Immutable snapshot of the notification screen: items, unread count, loading flag and active
 * filter.
 */
package com.evrabex.app.ui.notification

import com.evrabex.app.domain.model.NotificationItem

data class NotificationUiState(
    val notifications: List<NotificationItem> = emptyList(),
    val unreadCount: Int = 0,
    val isLoading: Boolean = false,
    val filter: NotificationFilter = NotificationFilter.ALL,
)
