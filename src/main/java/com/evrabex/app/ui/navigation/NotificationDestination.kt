/*
 * Shows notifications as a navigation destination. Content gets a NotificationViewModel through
 * the factory that NotificationViewModel.provideFactory builds around the container's notification
 * repository. It then hands that ViewModel and a back callback to NotificationScreen. The
 * back-stack entry is not used.
 */
package com.evrabex.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.evrabex.app.di.AppContainer
import com.evrabex.app.ui.notification.NotificationScreen
import com.evrabex.app.ui.notification.NotificationViewModel

// ══════════════════════════════════════════════════════════════════════════════
// NOTIFICATION DESTINATION
// ══════════════════════════════════════════════════════════════════════════════
internal class NotificationDestination(
    private val appContainer: AppContainer,
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(@Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry) {
        // The factory is only used when the current ViewModelStoreOwner has no
        // NotificationViewModel yet. Otherwise the existing instance comes back.
        val notificationViewModel: NotificationViewModel = viewModel(
            factory = NotificationViewModel.provideFactory(appContainer.notificationRepository),
        )
        // The remembered lambda keeps the same identity while navController is unchanged, and it
        // discards popBackStack's Boolean.
        NotificationScreen(
            viewModel = notificationViewModel,
            onBack = remember(navController) { { navController.popBackStack(); Unit } },
        )
    }
}
