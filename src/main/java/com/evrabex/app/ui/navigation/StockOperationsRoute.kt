/*
 * Supplies the navigation destination for the stock operations screen, whose content lambda builds
 * the view model from the container's operations, master data and sales repositories plus secure
 * storage, and hands the screen a back action that pops the stack.
 */
package com.evrabex.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evrabex.app.di.AppContainer
import com.evrabex.app.ui.inventory.StockOperationsScreen
import com.evrabex.app.ui.inventory.StockOperationsViewModel

/**
 * The factory runs only when the current store owner holds no matching view model, so
 * recompositions reuse it.
 */
class StockOperationsRoute(private val appContainer: AppContainer, private val navController: NavHostController) {
	// Destination content; navigating back pops the back stack.
	val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
		val vm: StockOperationsViewModel = viewModel(factory = StockOperationsViewModel.Factory(appContainer.operationsRepository, appContainer.masterDataRepository, appContainer.salesRepository, appContainer.secureStorage))
		StockOperationsScreen(vm, { navController.popBackStack() })
	}
}
