/*
 * Shows the purchase list destination by getting a PurchaseViewModel built from the container's
 * repositories and secure storage, then sending back presses to the back stack and item taps to a
 * detail route.
 */
package com.evrabex.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evrabex.app.di.AppContainer
import com.evrabex.app.ui.purchase.PurchaseListScreen
import com.evrabex.app.ui.purchase.PurchaseViewModel

class PurchaseListRoute(
    private val appContainer: AppContainer,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Creation happens once per ViewModelStoreOwner, and later calls return the stored
        // instance without touching this factory.
        val viewModel: PurchaseViewModel = viewModel(
            factory = PurchaseViewModel.Factory(
                appContainer.financeRepository,
                appContainer.masterDataRepository,
                appContainer.salesRepository,
                appContainer.secureStorage
            )
        )
        // A tap on a purchase pushes the route that Screen.PurchaseDetail.createRoute builds from
        // its id, so popping that entry returns here.
        PurchaseListScreen(
            viewModel = viewModel,
            onBack = { navController.popBackStack() },
            onPurchaseClick = { id -> navController.navigate(Screen.PurchaseDetail.createRoute(id)) }
        )
    }
}
