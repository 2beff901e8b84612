/*
 * Builds the ledger-statement destination. A LedgerStatementViewModel built from the container's
 * operations repository and secure storage is handed to LedgerStatementScreen, along with a back
 * callback that pops the navigation stack.
 */
package com.evrabex.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evrabex.app.di.AppContainer
import com.evrabex.app.ui.ledger.LedgerStatementScreen
import com.evrabex.app.ui.ledger.LedgerStatementViewModel

/**
 * ─── LedgerStatementComposable ────────────────────────────────────────────────
 *
 * Thin wrapper that instantiates [LedgerStatementViewModel] and delegates to
 * [LedgerStatementScreen].
 */
class LedgerStatementComposable(
    private val appContainer: AppContainer,
    private val navController: NavHostController,
) {

    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        // The factory is used only when the current ViewModel store has no
        // LedgerStatementViewModel, so the instance and its state outlast recompositions.
        val vm: LedgerStatementViewModel = viewModel(
            factory = LedgerStatementViewModel.Factory(
                operationsRepository = appContainer.operationsRepository,
                secureStorage        = appContainer.secureStorage,
            )
        )

        // Remembered per navController; the trailing Unit discards popBackStack's Boolean result.
        val onBack = remember(navController) {
            { navController.popBackStack(); Unit }
        }

        LedgerStatementScreen(
            viewModel = vm,
            onNavigateBack = onBack,
        )
    }
}
