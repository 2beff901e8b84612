package com.evrabex.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evrabex.app.di.AppContainer
import com.evrabex.app.ui.pos.PosViewModel
import com.evrabex.app.ui.receipt.ReceiptScreen
import com.evrabex.app.ui.receipt.ReceiptViewModel

/** Pantalla de recibo tras una venta. Usa la venta completada del PosViewModel
 * compartido junto con el saleId recibido como argumento, si lo hay. */
class ReceiptDestination(
    private val appContainer: AppContainer,
    private val navController: NavHostController,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val saleIdFromArg = backStackEntry.arguments?.getString("saleId")
        val posVM: PosViewModel = viewModel(
            factory = PosViewModel.Factory(
                appContainer.masterDataRepository,
                appContainer.salesRepository,
                appContainer.secureStorage,
            ),
        )
        val posState = posVM.uiState.value
        // The key picks the saleId argument first, then the completed sale's id, then a fixed
        // fallback, so each sale gets its own ReceiptViewModel. The factory's initialSale only
        // counts when that key is first created.
        val vm: ReceiptViewModel = viewModel(
            key = saleIdFromArg ?: posState.completedSale?.id ?: "receipt-vm",
            factory = ReceiptViewModel.Factory(
                initialSale = posState.completedSale,
                saleId = saleIdFromArg,
                repo = appContainer.salesRepository,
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
