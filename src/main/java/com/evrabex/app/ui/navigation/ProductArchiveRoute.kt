/*
 * Supplies the navigation destination for the product archive screen, whose content lambda builds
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
import com.evrabex.app.ui.product.ProductArchiveScreen
import com.evrabex.app.ui.product.ProductArchiveViewModel

/**
 * The factory runs only when the current store owner holds no matching view model, so
 * recompositions keep the same instance.
 */
class ProductArchiveRoute(private val appContainer: AppContainer, private val navController: NavHostController) {
	// Destination content; navigating back pops the back stack.
	val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
		val vm: ProductArchiveViewModel = viewModel(factory = ProductArchiveViewModel.Factory(appContainer.operationsRepository, appContainer.secureStorage))
		ProductArchiveScreen(vm, { navController.popBackStack() })
	}
}
