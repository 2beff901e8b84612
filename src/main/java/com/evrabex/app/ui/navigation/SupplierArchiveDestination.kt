/*
 * Shows the supplier archive screen. Its view model is built from the container's operations
 * repository and secure storage. Back pops the stack, and picking a supplier pushes that
 * supplier's detail route.
 */
package com.evrabex.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evrabex.app.di.AppContainer
import com.evrabex.app.ui.supplier.SupplierArchiveScreen
import com.evrabex.app.ui.supplier.SupplierArchiveViewModel

class SupplierArchiveDestination(private val appContainer: AppContainer, private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Unlike the detail destinations, this factory takes no route arguments.
        val vm: SupplierArchiveViewModel = viewModel(factory = SupplierArchiveViewModel.Factory(appContainer.operationsRepository, appContainer.secureStorage))
        SupplierArchiveScreen(vm,
            onBack = { navController.popBackStack() },
            onOpenSupplier  = { id -> navController.navigate(Screen.SupplierDetail.createRoute(id)) }
        )
    }
}
