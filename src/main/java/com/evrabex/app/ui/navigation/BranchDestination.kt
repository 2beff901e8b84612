/*
 * Shows the branch list as a navigation destination. Content builds a BranchViewModel from the
 * container's sales repository, secure storage and operations repository, then passes it to
 * BranchListScreen along with a back callback. The back-stack entry parameter is never read.
 */
package com.evrabex.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.evrabex.app.di.AppContainer
import com.evrabex.app.ui.branch.BranchListScreen
import com.evrabex.app.ui.branch.BranchViewModel

// ══════════════════════════════════════════════════════════════════════════════
// BRANCH DESTINATION
// ══════════════════════════════════════════════════════════════════════════════
internal class BranchDestination(
    private val appContainer: AppContainer,
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(@Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry) {
        // viewModel() looks up the current ViewModelStoreOwner, so the factory runs only when no
        // instance exists yet. Recompositions reuse the same instance.
        val branchViewModel: BranchViewModel = viewModel(
            factory = BranchViewModel.Factory(
                appContainer.salesRepository,
                appContainer.secureStorage,
                appContainer.operationsRepository,
            ),
        )
        // The back lambda is remembered per navController, so the screen keeps getting the same
        // callback across recompositions. It drops popBackStack's Boolean result and returns Unit.
        BranchListScreen(
            viewModel = branchViewModel,
            onNavigateBack = remember(navController) { { navController.popBackStack(); Unit } },
        )
    }
}
