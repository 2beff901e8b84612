/*
 * Acts as the composable content of the subscription route, building a SubscriptionViewModel from
 * the container's operations repository and secure storage and showing SubscriptionScreen, whose
 * back action parameter is named onNavigateBack.
 */
package com.evrabex.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evrabex.app.di.AppContainer
import com.evrabex.app.ui.subscription.SubscriptionScreen
import com.evrabex.app.ui.subscription.SubscriptionViewModel

internal class SubscriptionDestination(
    private val appContainer: AppContainer,
    private val navController: NavHostController
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The factory is consulted only when the current ViewModelStoreOwner has no
        // SubscriptionViewModel; otherwise the existing instance is reused.
        val subViewModel: SubscriptionViewModel = viewModel(
            factory = SubscriptionViewModel.Factory(
                appContainer.operationsRepository,
                appContainer.secureStorage
            )
        )
        // The declared () -> Unit type drops the Boolean result of popBackStack.
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        SubscriptionScreen(viewModel = subViewModel, onNavigateBack = onBack)
    }
}
