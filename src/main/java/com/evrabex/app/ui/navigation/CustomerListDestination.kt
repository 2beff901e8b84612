/*
 * Shows the customer list through a customer view model built from the master data repository and
 * secure storage. Picking a customer opens that customer's khata route with its id and name, and
 * back pops the stack.
 */
package com.evrabex.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.evrabex.app.di.AppContainer
import com.evrabex.app.domain.model.Customer
import com.evrabex.app.ui.customer.CustomerListScreen
import com.evrabex.app.ui.customer.CustomerViewModel

/** Customer list destination. */
internal class CustomerListDestination(
    private val appContainer: AppContainer,
    private val navController: NavHostController
) {

@Composable
operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // Created once per back-stack entry; the factory is not used again on recomposition.
    val customerViewModel: CustomerViewModel = viewModel(
        factory = CustomerViewModel.Factory(
            masterDataRepository = appContainer.masterDataRepository,
            secureStorage = appContainer.secureStorage
        )
    )
    // Callbacks are keyed only on navController, so recompositions pass the same lambda instances.
    CustomerListScreen(
        viewModel = customerViewModel,
        onBack = remember(navController) { { navController.popBackStack() } },
        onCustomerClick = remember(navController) { { customer: Customer -> navController.navigate(Screen.CustomerKhata.createRoute(customer.id, customer.name)) } }
    )
}

}
