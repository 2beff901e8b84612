/*
 * Renders the point-of-sale screen as a navigation destination, building its view model from the
 * master data and sales repositories plus secure storage. Each screen callback maps to one nav
 * controller call: back pops, and a finished sale opens its receipt by id. Home pops through the
 * existing Home entry, and everything above it, before pushing a fresh one. The remaining section
 * callbacks push their routes.
 */
package com.evrabex.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evrabex.app.di.AppContainer
import com.evrabex.app.ui.pos.PosScreen
import com.evrabex.app.ui.pos.PosViewModel

internal class PosDestination(
    private val appContainer: AppContainer,
    private val navController: NavHostController
) : @Composable (AnimatedContentScope,
    NavBackStackEntry,
) -> Unit {
    @Composable
    override fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val posViewModel: PosViewModel = viewModel(
            factory = PosViewModel.Factory(
                masterDataRepository = appContainer.masterDataRepository,
                salesRepository = appContainer.salesRepository,
                secureStorage = appContainer.secureStorage
            )
        )

        PosScreen(
            viewModel = posViewModel,
            onBack = navController::popBackStack,
            onOpenReceipt = { sale -> navController.navigate(Screen.Receipt.createRoute(sale.id)) },
            onNavigateToHome = {
                // Clears the existing Home entry so the back stack holds a single Home
                navController.navigate(Screen.Home.route) {
                    popUpTo(Screen.Home.route) { inclusive = true }
                }
            },
            onNavigateToInventory = { navController.navigate(Screen.Inventory.route) },
            onNavigateToReports = { navController.navigate(Screen.Reports.route) },
            onSales = { navController.navigate(Screen.Sales.route) },
            onNavigateToNotifications = { navController.navigate(Screen.Notifications.route) }
        )
    }
}
