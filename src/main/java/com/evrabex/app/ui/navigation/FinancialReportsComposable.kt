/*
 * Builds the financial-reports destination. It obtains a FinancialReportsViewModel from the
 * container's operations repository and secure storage, then renders FinancialReportsScreen, whose
 * back request pops the current entry off the navigation stack.
 */
package com.evrabex.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evrabex.app.di.AppContainer
import com.evrabex.app.ui.report.FinancialReportsScreen
import com.evrabex.app.ui.report.FinancialReportsViewModel

/**
 * ─── FinancialReportsComposable ───────────────────────────────────────────────
 *
 * Thin wrapper that instantiates [FinancialReportsViewModel] and delegates to
 * [FinancialReportsScreen].
 */
class FinancialReportsComposable(
    private val appContainer: AppContainer,
    private val navController: NavHostController,
) {

    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        // If this ViewModel store already holds one, that instance is returned and the factory is
        // not used.
        val vm: FinancialReportsViewModel = viewModel(
            factory = FinancialReportsViewModel.Factory(
                operationsRepository = appContainer.operationsRepository,
                secureStorage        = appContainer.secureStorage,
            )
        )

        // popBackStack returns a Boolean, so the explicit Unit makes the lambda match a () -> Unit
        // callback; remember keeps it stable until navController changes.
        val onBack = remember(navController) {
            { navController.popBackStack(); Unit }
        }

        FinancialReportsScreen(
            viewModel = vm,
            onNavigateBack = onBack,
        )
    }
}
