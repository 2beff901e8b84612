/*
 * Shows the team screen as a navigation destination. Content builds a TeamViewModel from the
 * container's finance repository, secure storage and operations repository, then passes it with a
 * back callback to TeamScreen. The back-stack entry is ignored.
 */
package com.evrabex.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.evrabex.app.di.AppContainer
import com.evrabex.app.ui.team.TeamScreen
import com.evrabex.app.ui.team.TeamViewModel

// ══════════════════════════════════════════════════════════════════════════════
// TEAM DESTINATION
// ══════════════════════════════════════════════════════════════════════════════
internal class TeamDestination(
    private val appContainer: AppContainer,
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(@Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry) {
        // Arguments go to Factory by position, in the order finance, storage, operations. The
        // factory is only invoked when the owner has no TeamViewModel yet.
        val teamViewModel: TeamViewModel = viewModel(
            factory = TeamViewModel.Factory(
                appContainer.financeRepository,
                appContainer.secureStorage,
                appContainer.operationsRepository,
            ),
        )
        // Keying remember on navController gives TeamScreen a stable back callback that ignores
        // popBackStack's result.
        TeamScreen(
            viewModel = teamViewModel,
            onNavigateBack = remember(navController) { { navController.popBackStack(); Unit } },
        )
    }
}
