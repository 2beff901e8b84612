/*
 * Chooses the first real screen from the restored session. A non-null result leads to home when an
 * organization is active, or to organization selection when none is. Any other result leads to
 * login.
 */
package com.evrabex.app.ui.navigation

import com.evrabex.app.di.AppContainer
import androidx.navigation.NavHostController

internal class SessionRestoreEffect(
    private val appContainer: AppContainer,
    private val navController: NavHostController,
) {
    // Leaves the splash screen for home, organization selection or login, depending on the restored session.
    suspend fun restore() {
        val result = appContainer.authRepository.restoreSession()
        // A failed result and a success holding null both count as no session.
        if (result.getOrNull() != null) {
            // This is read once, right after restoreSession returns, as the current state value.
            val org = appContainer.authRepository.activeOrganizationState.value
            if (org != null) {
                navController.navigate(Screen.Home.route) {
                    // Removing the splash entry keeps back navigation from returning to it.
                    popUpTo(Screen.Splash.route) { inclusive = true }
                }
            } else {
                navController.navigate(Screen.OrganizationSelect.route) {
                    popUpTo(Screen.Splash.route) { inclusive = true }
                }
            }
        } else {
            navController.navigate(Screen.Login.route) {
                popUpTo(Screen.Splash.route) { inclusive = true }
            }
        }
    }
}
