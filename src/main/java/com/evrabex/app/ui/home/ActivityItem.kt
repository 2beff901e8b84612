/*
 * Holds the display text for one home activity row; amountText defaults to null.
 */
package com.evrabex.app.ui.home

data class ActivityItem(
    val title: String,
    val subtitle: String,
    val amountText: String? = null,
    val timeText: String,
    val type: ActivityType
)
