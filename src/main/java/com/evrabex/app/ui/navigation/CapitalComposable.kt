/*
 * Builds the capital destination. It gets a CapitalViewModel fed by the container's operations,
 * finance and secure-storage dependencies, then passes it to CapitalScreen with a back action that
 * pops the navigation stack.
 */
package com.evrabex.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evrabex.app.di.AppContainer
import com.evrabex.app.ui.capital.CapitalScreen
import com.evrabex.app.ui.capital.CapitalViewModel

/**
 * ─── CapitalComposable ────────────────────────────────────────────────────────
 *
 * Wrapper instancia el [CapitalViewModel] y delega al [CapitalScreen].
 */
class CapitalComposable(
    private val appContainer: AppContainer,
    private val navController: NavHostController,
) {

    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        // The factory runs only when the current ViewModel store has no CapitalViewModel yet, so
        // recompositions reuse one instance and its state.
        val vm: CapitalViewModel = viewModel(
            factory = CapitalViewModel.Factory(
                operationsRepository = appContainer.operationsRepository,
                financeRepository    = appContainer.financeRepository,
                secureStorage        = appContainer.secureStorage,
            )
        )

        // Keyed on navController so recompositions keep the same lambda; the trailing Unit drops
        // popBackStack's Boolean result.
        val onBack = remember(navController) {
            { navController.popBackStack(); Unit }
        }

        CapitalScreen(
            viewModel = vm,
            onNavigateBack = onBack,
        )
    }
}
