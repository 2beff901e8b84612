/*
 * Renders the organization settings screen as a navigation destination. It builds the view model
 * from the operations and auth repositories and secure storage, sends back to the previous entry,
 * and opens organization selection on top of this screen.
 */
package com.evrabex.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evrabex.app.di.AppContainer
import com.evrabex.app.ui.organization.OrganizationSettingsScreen
import com.evrabex.app.ui.organization.OrganizationSettingsViewModel

internal class OrganizationSettingsDestination(
    private val appContainer: AppContainer,
    private val navController: NavHostController
) : @Composable (AnimatedContentScope,
    NavBackStackEntry,
) -> Unit {
    @Composable
    override fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val organizationSettingsVm: OrganizationSettingsViewModel = viewModel(
            factory = OrganizationSettingsViewModel.Factory(
                operationsRepository = appContainer.operationsRepository,
                secureStorage = appContainer.secureStorage,
                authRepository = appContainer.authRepository
            )
        )

        OrganizationSettingsScreen(
            viewModel = organizationSettingsVm,
            onBack = navController::popBackStack,
            onChangeOrganization = { navController.navigate(Screen.OrganizationSelect.route) }
        )
    }
}
