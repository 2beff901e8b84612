/*
 * Shows the category list for a back stack entry by building a CategoryViewModel from the
 * AppContainer's repository and secure storage, then passing it to CategoryListScreen with a back
 * action that pops the navigation stack.
 */
package com.evrabex.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evrabex.app.di.AppContainer
import com.evrabex.app.ui.category.CategoryListScreen
import com.evrabex.app.ui.category.CategoryViewModel

class CategoryListDestination(
    private val appContainer: AppContainer,
    private val navController: NavHostController,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val factory = CategoryViewModel.Factory(
            masterDataRepository = appContainer.masterDataRepository,
            secureStorage = appContainer.secureStorage,
        )
        // Without a key, viewModel returns the instance already held by the current owner, so the
        // factory is used only when none exists yet.
        val categoryViewModel: CategoryViewModel = viewModel(factory = factory)
        val onBack = remember(navController) {
            {
                navController.popBackStack()
                // The trailing Unit makes the lambda return Unit instead of popBackStack's
                // Boolean.
                Unit
            }
        }
        CategoryListScreen(vm = categoryViewModel, onBack = onBack)
    }
}
