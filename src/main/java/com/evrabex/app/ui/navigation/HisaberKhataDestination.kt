package com.evrabex.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.evrabex.app.di.AppContainer
import com.evrabex.app.ui.khata.HisaberKhataScreen

// ══════════════════════════════════════════════════════════════════════════════
// HISABER KHATA DESTINATION (হিসেবের খাতা)
// ══════════════════════════════════════════════════════════════════════════════
internal class HisaberKhataDestination(
    private val appContainer: AppContainer,
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(@Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry) {
        // No ViewModel is created here; both API services, secure storage and the sales repository
        // (for the default branch) go straight to HisaberKhataScreen. onNavigateBack is remembered
        // per navController and ignores popBackStack's Boolean result.
        HisaberKhataScreen(
            financeApiService    = appContainer.financeApiService,
            masterDataApiService = appContainer.masterDataApiService,
            secureStorage        = appContainer.secureStorage,
            salesRepository      = appContainer.salesRepository,
            onNavigateBack       = remember(navController) { { navController.popBackStack(); Unit } },
        )
    }
}
