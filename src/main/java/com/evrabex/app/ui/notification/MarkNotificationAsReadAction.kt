/*
 * Zero-argument callback that marks one fixed notification as read through the view model when
 * invoked.
 */
package com.evrabex.app.ui.notification

import com.evrabex.app.domain.model.NotificationItem

internal class MarkNotificationAsReadAction(
    private val viewModel: NotificationViewModel,
    private val notification: NotificationItem,
) : () -> Unit {
    override fun invoke() {
        viewModel.markAsRead(notification.id)
    }
}
