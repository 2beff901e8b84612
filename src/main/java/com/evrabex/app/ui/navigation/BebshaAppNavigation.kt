package com.evrabex.app.ui.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.evrabex.app.di.AppContainer
import com.evrabex.app.domain.model.AppUpdateInfo
import com.evrabex.app.ui.update.AppUpdateDialog

/**
 * Root navigation graph. Every destination gets the same AppContainer and NavHostController. The
 * app always starts at Splash, and the update dialog is drawn over whichever screen is showing.
 */
@Composable
fun BebshaAppNavigation(
    appContainer: AppContainer,
    modifier: Modifier = Modifier,
    navController: NavHostController = rememberNavController(),
) {
    val session by appContainer.authRepository.sessionState.collectAsStateWithLifecycle()
    val org by appContainer.authRepository.activeOrganizationState.collectAsStateWithLifecycle()
    // A null value means no dialog is shown. This uses remember, not rememberSaveable, so if the
    // composition is recreated the value resets to null and the LaunchedEffect below checks again.
    var updateInfo by remember { mutableStateOf<AppUpdateInfo?>(null) }
    // This scope belongs to BebshaAppNavigation, not to the Home destination. Jobs Home launches
    // in it keep running after navigating away from Home and are cancelled only when this whole
    // graph leaves composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Check once for an app update; failures are ignored and only available updates are shown.
    LaunchedEffect(Unit) {
        val info = appContainer.appUpdateRepository.checkForUpdate().getOrNull()
        // isUpdateAvailable is read through a nullable receiver, so comparing with true treats a
        // failed check (null info) as no update.
        if (info?.isUpdateAvailable == true) {
            updateInfo = info
        }
    }

    // The Box stacks its children, and the dialog comes after NavHost so it draws on top of the
    // current destination.
    Box(modifier = modifier.fillMaxSize()) {
        NavHost(
        navController = navController,
        startDestination = Screen.Splash.route,
        modifier = Modifier.fillMaxSize(),
    ) {
        composable(Screen.Splash.route) {
            SplashContent(
                appContainer = appContainer,
                navController = navController,
            )
        }
        composable(Screen.Login.route) {
            LoginContent(appContainer = appContainer, navController = navController)
        }
        composable(Screen.OrganizationSelect.route) {
            OrganizationSelectContent(appContainer = appContainer, navController = navController)
        }
        // Home gets the shared updateInfo, scope and context, which no other destination receives.
        composable(Screen.Home.route) {
            HomeContent(
                appContainer = appContainer,
                navController = navController,
                scope = scope,
                context = context,
                updateInfo = updateInfo,
            )
        }
        composable(Screen.Pos.route) {
            PosContent(appContainer = appContainer, navController = navController)
        }
        composable(
            route = Screen.Receipt.route,
            arguments = listOf(
                navArgument("saleId") {
                    // Nullable with a null default, so Receipt can be reached without a saleId and
                    // then reads null.
                    type = NavType.StringType
                    nullable = true
                    defaultValue = null
                },
            ),
        ) {
            ReceiptContent(appContainer = appContainer, navController = navController)
        }
        composable(Screen.Categories.route) {
            CategoriesContent(appContainer = appContainer, navController = navController)
        }
        composable(
            route = Screen.Products.route,
            arguments = listOf(
                navArgument("barcode") {
                    // Same optional pattern as Receipt. Products can open with no barcode, which
                    // arrives as null.
                    type = NavType.StringType
                    nullable = true
                    defaultValue = null
                },
            ),
        ) {
            ProductsContent(appContainer = appContainer, navController = navController)
        }
        composable(Screen.Customers.route) {
            CustomersContent(appContainer = appContainer, navController = navController)
        }
        composable(
            route = Screen.CustomerKhata.route,
            arguments = listOf(
                navArgument("customerId") { type = NavType.StringType },
                navArgument("customerName") { type = NavType.StringType },
            ),
        ) {
            CustomerKhataContent(appContainer = appContainer, navController = navController)
        }
        composable(Screen.Suppliers.route) {
            SuppliersContent(appContainer = appContainer, navController = navController)
        }
        composable(Screen.Purchases.route) {
            PurchasesContent(appContainer = appContainer, navController = navController)
        }
        composable(Screen.Expenses.route) {
            ExpensesContent(appContainer = appContainer, navController = navController)
        }
        composable(Screen.Reports.route) {
            ReportsContent(appContainer = appContainer, navController = navController)
        }
        composable(Screen.TrialBalance.route) {
            TrialBalanceContent(appContainer = appContainer, navController = navController)
        }
        composable(Screen.Sync.route) {
            SyncContent(appContainer = appContainer, navController = navController)
        }
        composable(Screen.Sales.route) {
            SalesContent(appContainer = appContainer, navController = navController)
        }
        composable(Screen.Inventory.route) {
            InventoryContent(appContainer = appContainer, navController = navController)
        }
        composable(Screen.Journal.route) {
            JournalContent(appContainer = appContainer, navController = navController)
        }
        composable(Screen.Subscription.route) {
            SubscriptionContent(appContainer = appContainer, navController = navController)
        }
        composable(Screen.Team.route) {
            TeamContent(appContainer = appContainer, navController = navController)
        }
        composable(Screen.Branches.route) {
            BranchesContent(appContainer = appContainer, navController = navController)
        }
        composable(Screen.Notifications.route) {
            NotificationsContent(appContainer = appContainer, navController = navController)
        }
        composable(Screen.Loans.route) {
            LoansContent(appContainer = appContainer, navController = navController)
        }
        composable(Screen.HisaberKhata.route) {
            HisaberKhataContent(appContainer = appContainer, navController = navController)
        }
        composable(
            route = Screen.SaleDetail.route,
            arguments = listOf(navArgument("saleId") { type = NavType.StringType }),
        ) {
            SaleDetailContent(appContainer = appContainer, navController = navController)
        }
        composable(
            route = Screen.PurchaseDetail.route,
            arguments = listOf(navArgument("purchaseId") { type = NavType.StringType }),
        ) {
            PurchaseDetailContent(appContainer = appContainer, navController = navController)
        }
        composable(
            route = Screen.SupplierDetail.route,
            arguments = listOf(navArgument("supplierId") { type = NavType.StringType }),
        ) {
            SupplierDetailContent(appContainer = appContainer, navController = navController)
        }
        composable(Screen.SupplierArchive.route) {
            SupplierArchiveContent(appContainer = appContainer, navController = navController)
        }
        // Takes the same two required arguments as CustomerKhata, so callers can pass one customer
        // id and name pair to either route.
        composable(
            route = Screen.CustomerDetail.route,
            arguments = listOf(
                navArgument("customerId") { type = NavType.StringType },
                navArgument("customerName") { type = NavType.StringType },
            ),
        ) {
            CustomerDetailContent(appContainer = appContainer, navController = navController)
        }
        composable(Screen.ProductArchive.route) {
            ProductArchiveContent(appContainer = appContainer, navController = navController)
        }
        composable(Screen.StockOperations.route) {
            StockOperationsContent(appContainer = appContainer, navController = navController)
        }
        composable(Screen.ExpenseCategories.route) {
            ExpenseCategoriesContent(appContainer = appContainer, navController = navController)
        }
        composable(Screen.LedgerStatement.route) {
            LedgerStatementContent(appContainer = appContainer, navController = navController)
        }
        composable(Screen.ChartOfAccounts.route) {
            ChartOfAccountsContent(appContainer = appContainer, navController = navController)
        }
        composable(Screen.Capital.route) {
            CapitalContent(appContainer = appContainer, navController = navController)
        }
        composable(Screen.FinancialReports.route) {
            FinancialReportsContent(appContainer = appContainer, navController = navController)
        }
        composable(Screen.OrganizationSettings.route) {
            OrganizationSettingsContent(appContainer = appContainer, navController = navController)
        }
        composable(Screen.BarcodeLabels.route) {
            BarcodeLabelsContent(appContainer = appContainer, navController = navController)
        }
        }
        // The dialog appears only when the update check reported an available update. Dismissing
        // it sets updateInfo back to null, and it stays hidden until LaunchedEffect(Unit) runs
        // again on a new composition.
        updateInfo?.let { info ->
            AppUpdateDialog(
                update = info,
                onDismiss = { updateInfo = null },
            )
        }
    }
}
