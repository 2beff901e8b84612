package com.evrabex.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evrabex.app.di.AppContainer
import com.evrabex.app.ui.receipt.ReceiptScreen
import com.evrabex.app.ui.receipt.ReceiptViewModel

/** Pantalla de recibo tras una venta. La venta llega por el saleId recibido como argumento:
 * el repositorio la da desde memoria, la cola offline o el servidor. */
class ReceiptDestination(
    private val appContainer: AppContainer,
    private val navController: NavHostController,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val saleIdFromArg = backStackEntry.arguments?.getString("saleId")
        // The key is the saleId argument, or a fixed fallback, so each sale gets its own
        // ReceiptViewModel.
        val vm: ReceiptViewModel = viewModel(
            key = saleIdFromArg ?: "receipt-vm",
            factory = ReceiptViewModel.Factory(
                saleId = saleIdFromArg,
                salesRepository = appContainer.salesRepository,
                printerManager = appContainer.bluetoothPrinterManager,
                secureStorage = appContainer.secureStorage,
            ),
        )
        // The trailing Unit makes the lambda return Unit instead of popBackStack's Boolean.
        val onBack = remember(navController) { { navController.popBackStack(); Unit } }
        val onNewSale = remember(navController) {
            {
                // popUpTo keeps Home but clears everything above it, including this receipt, so
                // Back from the new sale returns to Home.
                navController.navigate(Screen.Pos.route) {
                    popUpTo(Screen.Home.route)
                }; Unit
            }
        }
        ReceiptScreen(vm = vm, onBack = onBack, onNewSale = onNewSale)
    }
}
