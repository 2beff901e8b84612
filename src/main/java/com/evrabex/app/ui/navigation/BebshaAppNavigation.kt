/*
 * Builds the app's navigation graph in Compose. It starts at the splash route and maps Screen
 * routes to destination objects, each built from the shared AppContainer and NavHostController.
 * Destinations are entered in three styles: invoked with the composable scope and back-stack
 * entry, called through a Show or Content member inside with, or handed over as a ready-made
 * content property. Alongside the graph, a one-time update check fills a shared state holder.
 * While that holder is non-null, an AppUpdateDialog is drawn over the NavHost in the same Box.
 */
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
 * navController defaults to one remembered for this composition, so a caller can supply its own
 * controller to drive navigation from outside.
 */
@Composable
fun BebshaAppNavigation(
    appContainer: AppContainer,
    modifier: Modifier = Modifier,
    navController: NavHostController = rememberNavController(),
) {
    val session by appContainer.authRepository.sessionState.collectAsStateWithLifecycle()
    val org by appContainer.authRepository.activeOrganizationState.collectAsStateWithLifecycle()
    // The MutableState holder itself, not just its value, is passed to the Home destination, so
    // code there can read or replace the pending update; null means no dialog is shown.
    val updateInfo = remember { mutableStateOf<AppUpdateInfo?>(null) }
    // This scope is cancelled when BebshaAppNavigation leaves composition, so any work the Home
    // destination launches in it ends with the whole navigation host.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Check once for an app update; failures are ignored and only available updates are shown.
    LaunchedEffect(Unit) {
        // LaunchedEffect keyed on Unit runs this suspend call on entering composition, not on
        // recomposition, and cancels it if the composition is left before it returns.
        val info = appContainer.appUpdateRepository.checkForUpdate().getOrNull()
        // The comparison with true is needed because info is nullable: a null result and a false
        // flag both skip the assignment.
        if (info?.isUpdateAvailable == true) {
            updateInfo.value = info
        }
    }

    // In a Box, later children are drawn above earlier ones, which is why the dialog is declared
    // after the NavHost.
    Box(modifier = modifier.fillMaxSize()) {
        NavHost(
        navController = navController,
        startDestination = Screen.Splash.route,
        modifier = Modifier.fillMaxSize(),
    ) {
        composable(Screen.Splash.route) {
            with(SplashContent(appContainer, navController)) { Show(it) }
        }
        composable(Screen.Login.route) {
            // Calling the object with (this, it) passes the composable's animated scope as this
            // and the NavBackStackEntry as it to its invoke operator.
            LoginRouteContent(appContainer, navController)(this, it)
        }
        composable(Screen.OrganizationSelect.route) {
            OrganizationSelectDestination(appContainer, navController)(this, it)
        }
        // Home is the only destination here that also receives the coroutine scope, the Context
        // and the update holder.
        composable(Screen.Home.route) { HomeDestinationContent(appContainer, navController, scope, context, updateInfo)(this, it) }
        composable(Screen.Pos.route) { PosDestination(appContainer, navController)(this, it) }
        // saleId is nullable with a null default, so the back-stack entry yields null when the
        // navigating route leaves it out.
        composable(
            route = Screen.Receipt.route,
            arguments = listOf(
                navArgument("saleId") {
                    type = NavType.StringType
                    nullable = true
                    defaultValue = null
                },
            ),
        ) {
            ReceiptDestination(appContainer, navController)(this, it)
        }
        composable(Screen.Categories.route) {
            CategoryListDestination(appContainer, navController)(this, it)
        }
        composable(
            route = Screen.Products.route,
            arguments = listOf(
                navArgument("barcode") {
                    type = NavType.StringType
                    nullable = true
                    defaultValue = null
                },
            ),
        ) {
            with(ProductRouteContent(appContainer, navController)) { Show(it) }
        }
        composable(Screen.Customers.route) {
            CustomerListDestination(appContainer, navController)(this, it)
        }
        // customerId and customerName are non-nullable with no defaults, so every navigation to
        // this route must supply both. The same rule holds for the detail routes below.
        composable(
            route = Screen.CustomerKhata.route,
            arguments = listOf(
                navArgument("customerId") { type = NavType.StringType },
                navArgument("customerName") { type = NavType.StringType },
            ),
        ) {
            CustomerKhataDestination(appContainer, navController)(this, it)
        }
        composable(Screen.Suppliers.route) {
            SupplierListDestination(appContainer, navController)(this, it)
        }
        composable(Screen.Purchases.route) {
            PurchaseListRoute(appContainer, navController)(this, it)
        }
        composable(Screen.Expenses.route) {
            ExpenseListRoute(appContainer, navController)(this, it)
        }
        composable(Screen.Reports.route) {
            DashboardReportRoute(appContainer, navController)(this, it)
        }
        composable(Screen.TrialBalance.route) {
            TrialBalanceRoute(appContainer, navController)(this, it)
        }
        composable(Screen.Sync.route) {
            SyncRouteContent(appContainer, navController)(this, it)
        }
        composable(Screen.Sales.route) {
            SalesRouteContent(appContainer, navController)(this, it)
        }
        composable(Screen.Inventory.route) { InventoryDestination(appContainer, navController)(this, it) }
        composable(Screen.Journal.route) { JournalDestination(appContainer, navController)(this, it) }
        composable(Screen.Subscription.route) { SubscriptionDestination(appContainer, navController)(this, it) }
        composable(Screen.Team.route) {
            with(TeamDestination(appContainer, navController)) { Content(it) }
        }
        composable(Screen.Branches.route) {
            with(BranchDestination(appContainer, navController)) { Content(it) }
        }
        composable(Screen.Notifications.route) {
            with(NotificationDestination(appContainer, navController)) { Content(it) }
        }
        composable(Screen.Loans.route) {
            with(LoansDestination(appContainer, navController)) { Content(it) }
        }
        composable(Screen.HisaberKhata.route) {
            with(HisaberKhataDestination(appContainer, navController)) { Content(it) }
        }
        composable(
            route = Screen.SaleDetail.route,
            arguments = listOf(navArgument("saleId") { type = NavType.StringType }),
        ) {
            SaleDetailDestination(appContainer, navController)(this, it)
        }
        composable(
            route = Screen.PurchaseDetail.route,
            arguments = listOf(navArgument("purchaseId") { type = NavType.StringType }),
        ) {
            PurchaseDetailDestination(appContainer, navController)(this, it)
        }
        composable(
            route = Screen.SupplierDetail.route,
            arguments = listOf(navArgument("supplierId") { type = NavType.StringType }),
        ) {
            SupplierDetailDestination(appContainer, navController)(this, it)
        }
        composable(Screen.SupplierArchive.route) {
            SupplierArchiveDestination(appContainer, navController)(this, it)
        }
        composable(
            route = Screen.CustomerDetail.route,
            arguments = listOf(
                navArgument("customerId") { type = NavType.StringType },
                navArgument("customerName") { type = NavType.StringType },
            ),
        ) {
            CustomerDetailDestination(appContainer, navController)(this, it)
        }
        // These three route objects are built once, when the NavHost builder runs. The
        // destinations built inside content lambdas are instead created whenever their lambda
        // composes.
        composable(Screen.ProductArchive.route, content = ProductArchiveRoute(appContainer, navController).content)
        composable(Screen.StockOperations.route, content = StockOperationsRoute(appContainer, navController).content)
        composable(Screen.ExpenseCategories.route, content = ExpenseCategoryRoute(appContainer, navController).content)
        // LedgerStatementComposable and the three finance destinations below are entered through a
        // Content member, while the other screens use invoke or Show.
        composable(Screen.LedgerStatement.route) {
            with(LedgerStatementComposable(appContainer, navController)) { Content(it) }
        }
        composable(Screen.ChartOfAccounts.route) {
            with(ChartOfAccountsComposable(appContainer, navController)) { Content(it) }
        }
        composable(Screen.Capital.route) {
            with(CapitalComposable(appContainer, navController)) { Content(it) }
        }
        composable(Screen.FinancialReports.route) {
            with(FinancialReportsComposable(appContainer, navController)) { Content(it) }
        }
        // OrganizationSettingsDestination and BarcodeLabelDestination follow the invoke style and
        // get no route arguments.
        composable(Screen.OrganizationSettings.route) { OrganizationSettingsDestination(appContainer, navController)(this, it) }
        composable(Screen.BarcodeLabels.route) { BarcodeLabelDestination(appContainer, navController)(this, it) }
        }
        // The dialog stays up until onDismiss clears the holder. Because the update check does not
        // rerun on recomposition, it only reappears if something writes the holder again or this
        // composable re-enters composition.
        updateInfo.value?.let { info ->
            AppUpdateDialog(
                update = info,
                onDismiss = { updateInfo.value = null },
            )
        }
    }
}
