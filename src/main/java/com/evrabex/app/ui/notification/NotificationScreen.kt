/*
 * Shows the notification list from NotificationViewModel state, with all and unread filter chips
 * above it and a placeholder when the list is empty. The screen does no filtering itself: it draws
 * ui.notifications as given and only tells the view model which filter was picked. Each row gets a
 * MarkNotificationAsReadAction built from the view model and that item as its click handler, and
 * the top-bar buttons are handled by NotificationTopBarActions. visualOf maps each
 * NotificationType to an icon and colours, and unread rows get a tinted background, a bolder title
 * and a dot.
 */
package com.evrabex.app.ui.notification

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.PersonOutline
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.evrabex.app.domain.model.NotificationItem
import com.evrabex.app.domain.model.NotificationType
import com.evrabex.app.ui.theme.BrandTerracotta

/**
 * Notifications with an all / unread filter; tapping an item marks it read, and the top bar marks
 * all read or refreshes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotificationScreen(
    viewModel: NotificationViewModel,
    onBack: () -> Unit,
) {
    // The State object is kept as-is because NotificationTopBarActions takes it; reading
    // state.value here also makes this composable recompose on every update.
    val state = viewModel.uiState.collectAsStateWithLifecycle()
    val ui = state.value

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("নোটিফিকেশন") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "ফিরে যান")
                    }
                },
                actions = { NotificationTopBarActions(viewModel, state) },
            )
        },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Each chip's selected look comes from ui.filter, so one chip is marked at a time
            // while ui.filter holds ALL or UNREAD.
            Row(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                FilterChip(
                    selected = ui.filter == NotificationFilter.ALL,
                    onClick = { viewModel.setFilter(NotificationFilter.ALL) },
                    label = { Text("সব") },
                )
                FilterChip(
                    selected = ui.filter == NotificationFilter.UNREAD,
                    onClick = { viewModel.setFilter(NotificationFilter.UNREAD) },
                    label = { Text("অপঠিত (${ui.unreadCount})") },
                )
            }
            // While the list is empty, isLoading decides between the loading text and the empty
            // text; when items are already shown, a reload shows no indicator here.
            if (ui.notifications.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(if (ui.isLoading) "লোড হচ্ছে..." else "কোনো নোটিফিকেশন নেই")
                }
            } else {
                LazyColumn(
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Keying rows by id keeps each row's identity when items move or drop out, for
                    // example under UNREAD after one is marked read; LazyColumn throws if two
                    // items share an id.
                    items(ui.notifications, key = { it.id }) { item ->
                        NotificationRow(item, MarkNotificationAsReadAction(viewModel, item))
                    }
                }
            }
        }
    }
}

@Composable
private fun NotificationRow(item: NotificationItem, onClick: () -> Unit) {
    val visual = visualOf(item.type)
    // clip comes before background and clickable, so the tint and the touch ripple both follow the
    // rounded shape, and padding comes last so the whole card, padding included, responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.medium)
            .background(if (item.isRead) MaterialTheme.colorScheme.surface else Color(0xFFFFF7ED))
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier.size(36.dp).clip(CircleShape).background(visual.bgColor),
            contentAlignment = Alignment.Center,
        ) {
            Icon(visual.icon, contentDescription = null, tint = visual.iconColor, modifier = Modifier.size(20.dp))
        }
        Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
            Text(item.title, fontWeight = if (item.isRead) FontWeight.Normal else FontWeight.SemiBold, fontSize = 14.sp)
            Text(item.message, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(item.timeAgo, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The small dot is drawn only for unread items, on top of the bolder title and tinted
        // background.
        if (!item.isRead) {
            Box(modifier = Modifier.padding(start = 8.dp, top = 4.dp).size(8.dp).clip(CircleShape).background(BrandTerracotta))
        }
    }
}

/**
 * The when covers every NotificationType, so a new type will not compile until it is given an icon
 * and colours here.
 */
private fun visualOf(type: NotificationType): NotificationVisual = when (type) {
    NotificationType.LOW_STOCK -> NotificationVisual(Icons.Default.Warning, Color(0xFFD97706), Color(0xFFFEF3C7))
    NotificationType.OUT_OF_STOCK -> NotificationVisual(Icons.Default.Inventory2, Color(0xFFEF4444), Color(0xFFFEE2E2))
    NotificationType.CUSTOMER_DUE -> NotificationVisual(Icons.Default.PersonOutline, BrandTerracotta, Color(0xFFFFEDD5))
    NotificationType.PAYMENT_RECEIVED -> NotificationVisual(Icons.Default.Payments, Color(0xFF059669), Color(0xFFD1FAE5))
    NotificationType.NEW_ORDER -> NotificationVisual(Icons.Default.ShoppingCart, Color(0xFF2563EB), Color(0xFFDBEAFE))
    NotificationType.SYSTEM -> NotificationVisual(Icons.Default.Notifications, Color(0xFF475569), Color(0xFFF1F5F9))
}
