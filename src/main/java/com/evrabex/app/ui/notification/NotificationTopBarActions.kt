/*
 * Draws the notification screen's action controls inside a row, driven by the shared
 * NotificationUiState. A "mark all read" chip appears only while there are unread items and calls
 * markAllAsRead on tap. A refresh button always follows it and calls refresh. While isLoading is
 * true, that button is disabled and shows a small spinner instead of its icon. Reading state.value
 * here subscribes the composable to the state, so it recomposes when the unread count or loading
 * flag changes.
 */
package com.evrabex.app.ui.notification

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evrabex.app.ui.theme.BrandTerracotta

@Composable
internal fun RowScope.NotificationTopBarActions(
    viewModel: NotificationViewModel,
    state: State<NotificationUiState>,
) {
    // When unreadCount is 0 the chip is not composed at all, so it takes no space rather than
    // showing as disabled.
    if (state.value.unreadCount > 0) {
        // Clip comes before background so the fill follows the 8dp rounded corners, and the border
        // reuses the same shape. Clickable sits before padding, so the padding is part of the
        // tappable area.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xFFFFF7ED))
                .border(
                    width = 1.dp,
                    color = Color(0xFFFFEDD5),
                    shape = RoundedCornerShape(8.dp),
                )
                .clickable(onClick = { viewModel.markAllAsRead() })
                .padding(horizontal = 8.dp, vertical = 6.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Icon(
                    imageVector = Icons.Default.DoneAll,
                    contentDescription = "Mark all read",
                    modifier = Modifier.size(15.dp),
                    tint = BrandTerracotta,
                )
                Text(
                    text = "সব পড়া হয়েছে",
                    color = BrandTerracotta,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                )
            }
        }
    }

    // Disabling the button while loading keeps repeated taps from starting another refresh before
    // the current one ends.
    IconButton(
        onClick = { viewModel.refresh() },
        enabled = !state.value.isLoading,
    ) {
        // The 20dp spinner replaces the icon inside the same button, so the button keeps its size
        // while loading.
        if (state.value.isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                strokeWidth = 2.dp,
                color = BrandTerracotta,
            )
        } else {
            Icon(
                imageVector = Icons.Default.Refresh,
                contentDescription = "Refresh",
                tint = BrandTerracotta,
            )
        }
    }
}
