/*
 * Builds the sync destination by creating a SyncViewModel from the container's sync repository and
 * secure storage and giving SyncScreen a back action.
 */
package com.evrabex.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evrabex.app.di.AppContainer
import com.evrabex.app.ui.sync.SyncScreen
import com.evrabex.app.ui.sync.SyncViewModel

internal class SyncRouteContent(
    private val appContainer: AppContainer,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        val syncVm: SyncViewModel = viewModel(
            factory = SyncViewModel.Factory(
                appContainer.syncRepository,
                appContainer.secureStorage
            )
        )
        // Remembered on the controller so SyncScreen receives the same lambda across
        // recompositions, and it pops this entry to return to whatever screen opened sync.
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        SyncScreen(
            vm = syncVm,
            onBack = onBack
        )
    }
}
