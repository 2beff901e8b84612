/*
 * Shows one supplier's detail screen. It reads the supplierId argument from the back-stack entry
 * and passes it, with the container's operations repository and secure storage, into the view
 * model factory. Back pops the stack, and choosing a purchase pushes the purchase detail route for
 * that id.
 */
package com.evrabex.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evrabex.app.di.AppContainer
import com.evrabex.app.ui.supplier.SupplierDetailScreen
import com.evrabex.app.ui.supplier.SupplierDetailViewModel

class SupplierDetailDestination(private val appContainer: AppContainer, private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // An absent supplierId argument reaches the factory as an empty id.
        val supplierId = entry.arguments?.getString("supplierId") ?: ""
        val vm: SupplierDetailViewModel = viewModel(factory = SupplierDetailViewModel.Factory(supplierId,
appContainer.operationsRepository, appContainer.secureStorage))
        SupplierDetailScreen(
            viewModel = vm,
            onNavigateBack = { navController.popBackStack() },
            onOpenPurchase = { id -> navController.navigate(Screen.PurchaseDetail.createRoute(id)) },
        )
    }
}
