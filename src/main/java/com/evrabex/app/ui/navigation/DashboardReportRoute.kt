/*
 * Builds the dashboard report destination: a ReportViewModel made from the AppContainer's
 * repositories and secure storage is passed, with the finance API, to DashboardReportScreen. Each
 * user action from the screen becomes a call on the NavHostController, so the screen does no
 * navigation itself.
 */
package com.evrabex.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evrabex.app.di.AppContainer
import com.evrabex.app.ui.components.AppNavTab
import com.evrabex.app.ui.report.DashboardReportScreen
import com.evrabex.app.ui.report.ReportViewModel

internal class DashboardReportRoute(
    private val appContainer: AppContainer,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // viewModel() returns the instance already held by the current ViewModelStoreOwner and
        // runs the factory only when none exists, so recompositions keep the same view model.
        val reportVm = viewModel<ReportViewModel>(
            factory = ReportViewModel.Factory(
                appContainer.financeRepository,
                appContainer.salesRepository,
                appContainer.secureStorage,
                appContainer.masterDataRepository,
            )
        )
        DashboardReportScreen(
            viewModel = reportVm,
            financeApi = appContainer.financeApiService,
            secureStorage = appContainer.secureStorage,
            onBack = { navController.popBackStack() },
            onNavigateToSales = { navController.navigate(Screen.Sales.route) },
            onNavigateToProducts = { navController.navigate(Screen.Products.createRoute()) },
            onNavigateToCustomers = { navController.navigate(Screen.Customers.route) },
            onNavigateToExpenses = { navController.navigate(Screen.Expenses.route) },
            onNavigateToInventory = { navController.navigate(Screen.Inventory.route) },
            onNotificationsClick = { navController.navigate(Screen.Notifications.route) },
            onTabSelected = { tab ->
                when (tab) {
                    // Removes the existing Home entry and everything above it before pushing Home,
                    // so the stack holds one Home entry instead of piling up copies.
                    AppNavTab.HOME -> navController.navigate(Screen.Home.route) {
                        popUpTo(Screen.Home.route) { inclusive = true }
                    }
                    AppNavTab.SALES -> navController.navigate(Screen.Pos.route)
                    AppNavTab.INVENTORY -> navController.navigate(Screen.Inventory.route)
                    // Selecting REPORTS does not navigate.
                    AppNavTab.REPORTS -> Unit
                    // Unlike HOME, Home is pushed here without popping anything, so Back returns
                    // to this screen.
                    AppNavTab.MORE -> navController.navigate(Screen.Home.route)
                }
            },
        )
    }
}
