/*
 * Renders the barcode label screen as a navigation destination. It builds the screen's view model
 * from shared dependencies in the app container and wires the screen's back action to the nav
 * controller.
 */
package com.evrabex.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evrabex.app.di.AppContainer
import com.evrabex.app.ui.barcode.BarcodeLabelScreen
import com.evrabex.app.ui.barcode.BarcodeLabelViewModel

internal class BarcodeLabelDestination(
    private val appContainer: AppContainer,
    private val navController: NavHostController
) : @Composable (AnimatedContentScope,
    NavBackStackEntry,
) -> Unit {
    @Composable
    override fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // viewModel() returns the instance already held by the current ViewModelStoreOwner, so
        // recompositions reuse one view model and the factory is used only to create it the first
        // time.
        val barcodeVm: BarcodeLabelViewModel = viewModel(
            factory = BarcodeLabelViewModel.Factory(
                masterDataRepository = appContainer.masterDataRepository,
                printerManager = appContainer.bluetoothPrinterManager,
                secureStorage = appContainer.secureStorage
            )
        )

        BarcodeLabelScreen(
            viewModel = barcodeVm,
            onBack = navController::popBackStack
        )
    }
}
