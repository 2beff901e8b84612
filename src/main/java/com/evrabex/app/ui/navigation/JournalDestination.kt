/*
 * Acts as the composable content of the journal route, building a JournalViewModel from the
 * container's finance, operations and secure storage dependencies and showing JournalScreen with
 * back navigation as its only callback.
 */
package com.evrabex.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evrabex.app.di.AppContainer
import com.evrabex.app.ui.journal.JournalScreen
import com.evrabex.app.ui.journal.JournalViewModel

internal class JournalDestination(
    private val appContainer: AppContainer,
    private val navController: NavHostController
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val journalViewModel: JournalViewModel = viewModel(
            factory = JournalViewModel.Factory(
                appContainer.financeRepository,
                appContainer.secureStorage,
                appContainer.operationsRepository
            )
        )
        // Remembered against navController so the screen gets one stable lambda. The explicit ()
        // -> Unit type discards the Boolean that popBackStack returns.
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        JournalScreen(viewModel = journalViewModel, onBack = onBack)
    }
}
