/*
 * Shows the supplier list through a supplier view model built from the finance repository and
 * secure storage. A supplier click opens its detail, the archive action opens the archive route,
 * and back pops the stack.
 */
package com.evrabex.app.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.evrabex.app.di.AppContainer
import com.evrabex.app.ui.supplier.SupplierListScreen
import com.evrabex.app.ui.supplier.SupplierViewModel

/** Supplier list destination. */
internal class SupplierListDestination(
    private val appContainer: AppContainer,
    private val navController: NavHostController
) {

@Composable
operator fun invoke(scope: androidx.compose.animation.AnimatedContentScope, entry: NavBackStackEntry) {
    // The view model lives as long as this back-stack entry, so returning from detail or archive
    // keeps the list state.
    val supplierViewModel: SupplierViewModel = viewModel(
        factory = SupplierViewModel.Factory(
            financeRepository = appContainer.financeRepository,
            secureStorage = appContainer.secureStorage
        )
    )
    // The detail route gets only the supplier id, while the customer routes also carry the name.
    SupplierListScreen(
        viewModel = supplierViewModel,
        onBack = remember(navController) { { navController.popBackStack() } },
        onSupplierClick = remember(navController) { { id: String -> navController.navigate(Screen.SupplierDetail.createRoute(id)) } },
        onArchive = remember(navController) { { navController.navigate(Screen.SupplierArchive.route) } }
    )
}

}
