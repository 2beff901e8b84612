/*
 * Shows a full-screen loading indicator for the splash destination while the session restore runs
 * and navigates away.
 */
package com.evrabex.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evrabex.app.di.AppContainer
import com.evrabex.app.ui.components.FullScreenLoading

internal class SplashContent(
    private val appContainer: AppContainer,
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Show(backStackEntry: NavBackStackEntry) {
        FullScreenLoading()
        // Keyed on Unit, so the restore starts once when this enters composition, not on every
        // recomposition.
        LaunchedEffect(Unit) {
            SessionRestoreEffect(appContainer, navController).restore()
        }
    }
}
