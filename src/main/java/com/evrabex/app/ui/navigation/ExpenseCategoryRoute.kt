/*
 * Supplies the navigation destination for the expense category screen, whose content lambda builds
 * the view model from the container's operations repository and secure storage and hands the
 * screen a back action.
 */
package com.evrabex.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evrabex.app.di.AppContainer
import com.evrabex.app.ui.expense.ExpenseCategoryScreen
import com.evrabex.app.ui.expense.ExpenseCategoryViewModel

/**
 * viewModel() calls the factory only when the current store owner has no such view model yet, so
 * recompositions reuse one instance.
 */
class ExpenseCategoryRoute(private val appContainer: AppContainer, private val navController: NavHostController) {
	// Destination content; navigating back pops the back stack.
	val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
		val vm: ExpenseCategoryViewModel = viewModel(factory = ExpenseCategoryViewModel.Factory(appContainer.operationsRepository, appContainer.secureStorage))
		ExpenseCategoryScreen(vm, { navController.popBackStack() })
	}
}
