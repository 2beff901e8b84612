/*
 * Builds the sales list destination by creating a SalesViewModel from the container's sales
 * repository and secure storage, then handing SalesListScreen one remembered callback per
 * navigation action. Each callback captures only the controller, so it is rebuilt only if the
 * controller changes.
 */
package com.evrabex.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evrabex.app.di.AppContainer
import com.evrabex.app.domain.model.SaleRecord
import com.evrabex.app.ui.sales.SalesListScreen
import com.evrabex.app.ui.sales.SalesViewModel

internal class SalesRouteContent(
    private val appContainer: AppContainer,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // viewModel() returns the instance already stored for this back stack entry when there is
        // one, and the factory is used only to create it the first time.
        val salesVm: SalesViewModel = viewModel(
            factory = SalesViewModel.Factory(
                appContainer.salesRepository,
                appContainer.secureStorage
            )
        )
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        // Pushes a SaleDetail route built from the tapped sale's id, leaving the list below it on
        // the stack.
        val onSaleClick = remember(navController) {
            { sale: SaleRecord ->
                navController.navigate(Screen.SaleDetail.createRoute(sale.id))
            }
        }
        // Returns to a fresh Home destination instead of stacking another one.
        val onNavigateHome = remember(navController) {
            {
                navController.navigate(Screen.Home.route) {
                    popUpTo(Screen.Home.route) { inclusive = true }
                }
            }
        }
        // These four navigate without any pop options, so each one pushes its destination on top
        // of the sales list.
        val onNavigatePos = remember(navController) {
            { navController.navigate(Screen.Pos.route) }
        }
        val onNavigateInventory = remember(navController) {
            { navController.navigate(Screen.Inventory.route) }
        }
        val onNavigateReports = remember(navController) {
            { navController.navigate(Screen.Reports.route) }
        }
        val onNavigateSync = remember(navController) {
            { navController.navigate(Screen.Sync.route) }
        }
        SalesListScreen(
            vm = salesVm,
            onBack = onBack,
            onSaleClick = onSaleClick,
            onNavigateHome = onNavigateHome,
            onNavigatePos = onNavigatePos,
            onNavigateInventory = onNavigateInventory,
            onNavigateReports = onNavigateReports,
            onNavigateSync = onNavigateSync
        )
    }
}
