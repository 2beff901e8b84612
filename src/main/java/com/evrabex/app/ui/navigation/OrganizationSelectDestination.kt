package com.evrabex.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.evrabex.app.di.AppContainer
import com.evrabex.app.ui.organization.OrganizationSelectScreen
import com.evrabex.app.ui.organization.OrganizationSelectViewModel

/**
 * Organization Select destination.
 *
 * DEPENDENCIES & REASONS:
 * - [appContainer]: Service Locator to provide the authRepository to the VM Factory.
 * - [navController]: Moves on to Home once an organization is chosen.
 */
internal class OrganizationSelectDestination(
    private val appContainer: AppContainer,
    private val navController: NavHostController
) {
    /**
     * Called from the nav graph with the animation scope and back stack entry; only the view model
     * and navigation callbacks are wired here.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // viewModel() keys on the current store owner, so the factory runs only when no instance
        // exists yet and the same view model survives recomposition.
        val orgViewModel: OrganizationSelectViewModel =
            viewModel(
                factory = OrganizationSelectViewModel.Factory(appContainer.authRepository)
            )
        OrganizationSelectScreen(
            orgViewModel,
            {
                // Drop the selection screen from the back stack so Back does not return to it
                navController.navigate(Screen.Home.route) {
                    popUpTo(Screen.OrganizationSelect.route) { inclusive = true }
                }
            }
        )
    }
}
