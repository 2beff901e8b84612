/*
 * Declares notification access: refreshNotifications returns a Result list, while the unread count
 * and the notifications are also exposed as Flows, alongside a direct suspending getUnreadCount.
 */
package com.evrabex.app.domain.repository

import com.evrabex.app.domain.model.NotificationItem
import kotlinx.coroutines.flow.Flow

interface NotificationRepository {
    suspend fun refreshNotifications(organizationId: String? = null): Result<List<NotificationItem>>
    suspend fun getUnreadCount(): Int
    val unreadCountFlow: Flow<Int>
    val notificationsFlow: Flow<List<NotificationItem>>
    suspend fun markAsRead(notificationId: String): Result<Unit>
    suspend fun markAllAsRead(): Result<Unit>
}
