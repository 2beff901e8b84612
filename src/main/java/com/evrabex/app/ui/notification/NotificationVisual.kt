package com.evrabex.app.ui.notification

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Icon and its colors for one notification.
 */
internal data class NotificationVisual(
    val icon: ImageVector,
    val iconColor: Color,
    val bgColor: Color,
)
