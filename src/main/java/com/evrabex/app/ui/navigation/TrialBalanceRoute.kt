/*
 * Shows the trial balance destination: a TrialBalanceViewModel built from the AppContainer's
 * finance and sales repositories and secure storage is handed to TrialBalanceScreen, whose back
 * action pops the navigation stack.
 */
package com.evrabex.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evrabex.app.di.AppContainer
import com.evrabex.app.ui.trialbalance.TrialBalanceScreen
import com.evrabex.app.ui.trialbalance.TrialBalanceViewModel

internal class TrialBalanceRoute(
    private val appContainer: AppContainer,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The factory runs only when the current ViewModelStoreOwner holds no
        // TrialBalanceViewModel yet; later recompositions reuse that instance.
        val trialBalanceVm = viewModel<TrialBalanceViewModel>(
            factory = TrialBalanceViewModel.Factory(
                appContainer.financeRepository,
                appContainer.salesRepository,
                appContainer.secureStorage,
            )
        )
        TrialBalanceScreen(
            viewModel = trialBalanceVm,
            onNavigateBack = { navController.popBackStack() },
        )
    }
}
