/*
 * Two filter choices for the notification list: every item, or unread items only.
 */
package com.evrabex.app.ui.notification

enum class NotificationFilter {
    ALL,
    UNREAD,
}
