/*
 * Hosts the sale detail screen. It reads the saleId argument, builds a SaleDetailViewModel through
 * its Factory from the container's operations repository and secure storage, and gives the screen
 * two callbacks: one pops the back stack and one opens the receipt route.
 */
package com.evrabex.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.evrabex.app.di.AppContainer
import com.evrabex.app.ui.sales.SaleDetailScreen
import com.evrabex.app.ui.sales.SaleDetailViewModel

/**
 * Sale Detail destination.
 *
 * DEPENDENCIES & REASONS:
 * - [appContainer]: Provides operationsRepository and secureStorage to the VM Factory.
 * - [navController]: Handles going back and opening the receipt.
 */
internal class SaleDetailDestination(
    private val appContainer: AppContainer,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // An absent saleId becomes an empty string, so the Factory never gets null.
        val saleId = entry.arguments?.getString("saleId") ?: ""
        val vm: SaleDetailViewModel =
            viewModel(
                factory = SaleDetailViewModel.Factory(
                    saleId,
                    appContainer.operationsRepository,
                    appContainer.secureStorage
                )
            )
        // The receipt route is built from whatever id the screen passes back. Because no popUpTo
        // is given, Back from the receipt returns here.
        SaleDetailScreen(
            vm,
            { navController.popBackStack() },
            { id ->
                navController.navigate(Screen.Receipt.createRoute(id))
            }
        )
    }
}
