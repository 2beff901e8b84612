/*
 * Shows one customer's detail screen for a back-stack entry. It reads the customer id and name
 * from the entry's arguments and hands them to a view model factory, along with the container's
 * operations repository and secure storage. The screen's callbacks become controller moves: back
 * and khata both pop the stack, and choosing a sale pushes its detail route.
 */
package com.evrabex.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evrabex.app.di.AppContainer
import com.evrabex.app.ui.customer.CustomerDetailScreen
import com.evrabex.app.ui.customer.CustomerDetailViewModel
import java.net.URLDecoder

class CustomerDetailDestination(private val appContainer: AppContainer, private val navController: NavHostController)
{
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val customerId   = entry.arguments?.getString("customerId") ?: ""
        // The name is URL-decoded as UTF-8 because it travels inside the route string.
        val customerName = URLDecoder.decode(entry.arguments?.getString("customerName") ?: "", "UTF-8")
        // viewModel() returns any existing instance for the current owner, so the factory runs
        // only on first creation.
        val vm: CustomerDetailViewModel = viewModel(
            factory = CustomerDetailViewModel.Factory(customerId, customerName,
                        appContainer.operationsRepository, appContainer.secureStorage)
        )
        CustomerDetailScreen(vm,
          onNavigateBack = { navController.popBackStack() },
          onOpenKhata = { navController.popBackStack() },
          onOpenSale = { id -> navController.navigate(Screen.SaleDetail.createRoute(id)) })
    }
}
