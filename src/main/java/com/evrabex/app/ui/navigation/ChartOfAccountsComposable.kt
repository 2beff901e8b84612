/*
 * Builds the chart-of-accounts destination. A ChartOfAccountsViewModel is created from the
 * container's operations repository and secure storage, then passed to ChartOfAccountsScreen with
 * a back callback that pops the navigation stack.
 */
package com.evrabex.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evrabex.app.di.AppContainer
import com.evrabex.app.ui.ledger.ChartOfAccountsScreen
import com.evrabex.app.ui.ledger.ChartOfAccountsViewModel

/**
 * ─── ChartOfAccountsComposable ────────────────────────────────────────────────
 *
 * Thin wrapper that instantiates [ChartOfAccountsViewModel] and delegates to
 * [ChartOfAccountsScreen].
 */
class ChartOfAccountsComposable(
    private val appContainer: AppContainer,
    private val navController: NavHostController,
) {

    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        // Only the first composition in this ViewModel store calls the factory. Later ones,
        // including those after configuration changes, get the stored instance back.
        val vm: ChartOfAccountsViewModel = viewModel(
            factory = ChartOfAccountsViewModel.Factory(
                operationsRepository = appContainer.operationsRepository,
                secureStorage        = appContainer.secureStorage,
            )
        )

        val onBack = remember(navController) {
            { navController.popBackStack(); Unit }
        }

        // The screen receives the remembered callback, so a recomposition here does not hand it a
        // new lambda instance.
        ChartOfAccountsScreen(
            viewModel = vm,
            onNavigateBack = onBack,
        )
    }
}
