/*
 * Shows the loans screen as a navigation destination. The finance API service and secure storage
 * are passed straight in from the container, and no ViewModel is created here. The back-stack
 * entry is accepted but never read.
 */
package com.evrabex.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.evrabex.app.di.AppContainer
import com.evrabex.app.ui.loans.LoansScreen

// ══════════════════════════════════════════════════════════════════════════════
// LOANS DESTINATION (ঋণ)
// ══════════════════════════════════════════════════════════════════════════════
internal class LoansDestination(
    private val appContainer: AppContainer,
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(@Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry) {
        // The back callback is rebuilt only if navController changes. Whether popBackStack
        // actually popped an entry is ignored.
        LoansScreen(
            financeApiService = appContainer.financeApiService,
            secureStorage     = appContainer.secureStorage,
            onBack            = remember(navController) { { navController.popBackStack(); Unit } },
        )
    }
}
