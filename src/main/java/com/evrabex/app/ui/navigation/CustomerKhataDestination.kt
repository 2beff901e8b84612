/*
 * Builds the khata screen for one customer: it reads the id and name from the back-stack
 * arguments, creates a khata view model from the container's finance and sales repositories and
 * secure storage, and wires back and detail navigation.
 */
package com.evrabex.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.evrabex.app.di.AppContainer
import com.evrabex.app.ui.khata.CustomerKhataScreen
import com.evrabex.app.ui.khata.KhataViewModel

/** Customer khata destination; customerName is URL-decoded before use. */
internal class CustomerKhataDestination(
    private val appContainer: AppContainer,
    private val navController: NavHostController
) {

@Composable
operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
    // A missing argument becomes an empty id, not null.
    val customerId = backStackEntry.arguments?.getString("customerId") ?: ""
    // URLDecoder turns percent escapes and '+' into characters, e.g. "A%26B+Co" becomes "A&B Co".
    val customerName = java.net.URLDecoder.decode(backStackEntry.arguments?.getString("customerName") ?: "", "UTF-8")
    val financeRepository: com.evrabex.app.domain.repository.FinanceRepository = appContainer.financeRepository
    val salesRepository: com.evrabex.app.domain.repository.SalesRepository = appContainer.salesRepository
    val secureStorage: com.evrabex.app.data.local.SecureStorage = appContainer.secureStorage
    // The factory runs only when this entry has no view model yet, so recompositions reuse the
    // first id and name.
    val khataViewModel: KhataViewModel = viewModel(
        factory = KhataViewModel.Factory(
            customerId = customerId,
            customerName = customerName,
            financeRepository = financeRepository,
            salesRepository = salesRepository,
            secureStorage = secureStorage
        )
    )
    // Remembered callbacks stay stable until their keys change; onDetail pushes the detail screen
    // over this one.
    CustomerKhataScreen(
        viewModel = khataViewModel,
        onBack = remember(navController) { { navController.popBackStack() } },
        onDetail = remember(navController, customerId, customerName) { { navController.navigate(Screen.CustomerDetail.createRoute(customerId, customerName)) } }
    )
}

}
