/*
 * Fixed set of notification kinds, with NotificationItem falling back to SYSTEM.
 */
package com.evrabex.app.domain.model

enum class NotificationType {
    LOW_STOCK, OUT_OF_STOCK, CUSTOMER_DUE, PAYMENT_RECEIVED, NEW_ORDER, SYSTEM
}
