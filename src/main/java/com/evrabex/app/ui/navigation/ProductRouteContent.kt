/*
 * Renders the product list destination. It reads an optional barcode argument and builds the
 * product view model from the container's master data repository and secure storage. It opens the
 * add-product dialog once for that barcode, then hands the screen a set of navigation callbacks.
 * The callbacks are remembered per controller, so recompositions pass the same lambda instances
 * down.
 */
package com.evrabex.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evrabex.app.di.AppContainer
import com.evrabex.app.ui.product.ProductListScreen
import com.evrabex.app.ui.product.ProductViewModel

internal class ProductRouteContent(
    private val appContainer: AppContainer,
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Show(backStackEntry: NavBackStackEntry) {
        // The argument may be absent; null then reaches ProductScanEffect, which ignores it.
        val passedBarcode = backStackEntry.arguments?.getString("barcode")
        
        // The factory only runs when the current view model store owner has no ProductViewModel
        // yet; otherwise the existing instance is returned.
        val productViewModel: ProductViewModel = viewModel(
            factory = ProductViewModel.Factory(appContainer.masterDataRepository, appContainer.secureStorage)
        )
        
        // Keyed on the barcode, so a recomposition with the same barcode does not reopen the
        // dialog. A saved flag keeps returning to this entry or recreating it from running it again.
        val barcodeHandled = rememberSaveable(passedBarcode) { mutableStateOf(false) }
        // The effect restarts only when the barcode changes. The flag is set before the suspending
        // scan, so a cancelled scan is not repeated.
        LaunchedEffect(passedBarcode) {
            if (!barcodeHandled.value) {
                barcodeHandled.value = true
                ProductScanEffect(passedBarcode, productViewModel).scan()
            }
        }

        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        val onHomeReset: () -> Unit = remember(navController) {
            {
                // Popping Home inclusively removes the existing Home and everything above it,
                // leaving a single fresh Home on top.
                navController.navigate(Screen.Home.route) {
                    popUpTo(Screen.Home.route) { inclusive = true }
                }
            }
        }
        val onPos: () -> Unit = remember(navController) { { navController.navigate(Screen.Pos.route) } }
        val onInventory: () -> Unit = remember(navController) { { navController.navigate(Screen.Inventory.route) } }
        val onReports: () -> Unit = remember(navController) { { navController.navigate(Screen.Reports.route) } }
        // Unlike onHomeReset, this pushes Home onto the current stack without clearing anything.
        val onHome: () -> Unit = remember(navController) { { navController.navigate(Screen.Home.route) } }

        ProductListScreen(
            viewModel = productViewModel,
            onBack = onBack,
            onHomeReset = onHomeReset,
            onPos = onPos,
            onInventory = onInventory,
            onReports = onReports,
            onHome = onHome
        )
    }
}
