/*
 * Hosts the purchase detail screen. It reads the purchaseId argument from the back-stack entry,
 * builds a PurchaseDetailViewModel through its Factory with the container's operations repository
 * and secure storage, and gives the screen a callback that pops the back stack.
 */
package com.evrabex.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.evrabex.app.di.AppContainer
import com.evrabex.app.ui.purchase.PurchaseDetailScreen
import com.evrabex.app.ui.purchase.PurchaseDetailViewModel

/**
 * Purchase Detail destination.
 *
 * DEPENDENCIES & REASONS:
 * - [appContainer]: Provides operationsRepository and secureStorage to the VM Factory.
 * - [navController]: Handles going back.
 */
internal class PurchaseDetailDestination(
    private val appContainer: AppContainer,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // A missing argument becomes an empty string rather than null, so the Factory always
        // receives a String id.
        val purchaseId = entry.arguments?.getString("purchaseId") ?: ""
        val vm: PurchaseDetailViewModel =
            viewModel(
                factory = PurchaseDetailViewModel.Factory(
                    purchaseId,
                    appContainer.operationsRepository,
                    appContainer.secureStorage
                )
            )
        // Back just pops, returning to whichever screen opened this one.
        PurchaseDetailScreen(
            vm,
            { navController.popBackStack() }
        )
    }
}
