/*
 * Kinds of home activity entry, carried in each ActivityItem's type field.
 */
package com.evrabex.app.ui.home

enum class ActivityType {
    SALE, CUSTOMER, PRODUCT, EXPENSE
}
