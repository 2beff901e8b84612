/*
 * Acts as the composable content of the inventory route. It obtains an InventoryViewModel built
 * from the container's master data, sales and secure storage dependencies, then passes
 * InventoryScreen a set of navigation callbacks. Every callback is remembered with navController
 * as its key, so recompositions hand the screen the same lambda instances until the controller
 * changes. The scope and entry parameters are not read.
 */
package com.evrabex.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evrabex.app.di.AppContainer
import com.evrabex.app.ui.inventory.InventoryScreen
import com.evrabex.app.ui.inventory.InventoryViewModel

internal class InventoryDestination(
    private val appContainer: AppContainer,
    private val navController: NavHostController
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The factory runs only when the current ViewModelStoreOwner holds no InventoryViewModel
        // yet; otherwise the stored instance is returned unchanged.
        val inventoryViewModel: InventoryViewModel = viewModel(
            factory = InventoryViewModel.Factory(
                appContainer.masterDataRepository,
                appContainer.salesRepository,
                appContainer.secureStorage
            )
        )
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        // Unlike onHome, this pops every entry down to and including Home before pushing Home
        // again, so one fresh Home ends up on top instead of a second copy.
        val onHomeReset = remember(navController) {
            {
                navController.navigate(Screen.Home.route) {
                    popUpTo(Screen.Home.route) { inclusive = true }
                }
            }
        }
        val onPos =
            remember(navController) { { navController.navigate(Screen.Pos.route) } }
        val onReports =
            remember(navController) { { navController.navigate(Screen.Reports.route) } }
        val onHome =
            remember(navController) { { navController.navigate(Screen.Home.route) } }
        // The scanned barcode is handed to Products.createRoute, which builds the destination
        // route from it.
        val onProductScan = remember(navController) {
            { barcode: String ->
                navController.navigate(Screen.Products.createRoute(barcode = barcode))
            }
        }
        val onNotifications =
            remember(navController) { { navController.navigate(Screen.Notifications.route) } }
        InventoryScreen(
            viewModel = inventoryViewModel,
            onBack = onBack,
            onHomeReset = onHomeReset,
            onPosClick = onPos,
            onReportsClick = onReports,
            onHomeClick = onHome,
            onProductScanResult = onProductScan,
            onNotificationsClick = onNotifications
        )
    }
}
