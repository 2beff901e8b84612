/*
 * Builds the login destination: it gets a LoginViewModel wired to the container's auth repository
 * and gives LoginScreen a success callback that leaves the login flow for either Home or
 * OrganizationSelect.
 */
package com.evrabex.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evrabex.app.di.AppContainer
import com.evrabex.app.ui.login.LoginScreen
import com.evrabex.app.ui.login.LoginViewModel

internal class LoginRouteContent(
    private val appContainer: AppContainer,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        val loginVm: LoginViewModel = viewModel(
            factory = LoginViewModel.Factory(appContainer.authRepository)
        )
        // Keyed on the container and controller so LoginScreen keeps one callback instance, while
        // the organization state is read when the callback runs, not when it is remembered.
        val onLoginSuccess = remember(appContainer, navController) {
            {
                // With an active organization go straight home, otherwise pick one first.
                if (appContainer.authRepository.activeOrganizationState.value != null) {
                    navController.navigate(Screen.Home.route) {
                        // The inclusive pop removes Login itself, so pressing back afterwards
                        // cannot return to the login screen.
                        popUpTo(Screen.Login.route) { inclusive = true }
                    }
                } else {
                    navController.navigate(Screen.OrganizationSelect.route) {
                        popUpTo(Screen.Login.route) { inclusive = true }
                    }
                }
            }
        }
        LoginScreen(vm = loginVm, onLoginSuccess = onLoginSuccess)
    }
}
