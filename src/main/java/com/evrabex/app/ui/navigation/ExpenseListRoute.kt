/*
 * Shows the expense list destination by getting an ExpenseViewModel built from four dependencies
 * in the app container, then giving the screen callbacks that pop the back stack or open the
 * expense categories route.
 */
package com.evrabex.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evrabex.app.di.AppContainer
import com.evrabex.app.ui.expense.ExpenseListScreen
import com.evrabex.app.ui.expense.ExpenseViewModel

class ExpenseListRoute(
    private val appContainer: AppContainer,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // The factory is used only when the current ViewModelStoreOwner has no ExpenseViewModel
        // yet, so recompositions get the same instance and keep its state.
        val viewModel: ExpenseViewModel = viewModel(
            factory = ExpenseViewModel.Factory(
                appContainer.financeRepository,
                appContainer.salesRepository,
                appContainer.secureStorage,
                appContainer.operationsRepository
            )
        )
        ExpenseListScreen(
            viewModel = viewModel,
            onBack = { navController.popBackStack() },
            onCategoryClick = { navController.navigate(Screen.ExpenseCategories.route) }
        )
    }
}
