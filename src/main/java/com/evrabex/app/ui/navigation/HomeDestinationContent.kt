/*
 * Renders the home screen as a navigation destination and turns each of its menu actions into
 * navigation. HomeDestinationContent holds the app container, the NavHostController, a coroutine
 * scope, a Context and a shared MutableState for update info. On each composition it gets a
 * HomeViewModel built from three repositories of the container and passes it to HomeScreen. Most
 * callbacks navigate to a fixed Screen route. The update check runs in the held scope, and logout
 * goes to the login route.
 */
package com.evrabex.app.ui.navigation

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evrabex.app.di.AppContainer
import com.evrabex.app.domain.model.AppUpdateInfo
import com.evrabex.app.ui.home.HomeScreen
import com.evrabex.app.ui.home.HomeViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Being a composable function object with the (AnimatedContentScope, NavBackStackEntry) shape lets
 * one instance stand in for a destination's content lambda while carrying its dependencies as
 * fields.
 */
class HomeDestinationContent(
    private val appContainer: AppContainer,
    private val navController: NavHostController,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val updateInfo: MutableState<AppUpdateInfo?>
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
                // viewModel scopes the instance to the current ViewModelStoreOwner, normally the
                // back stack entry inside a NavHost. The factory is used only when no
                // HomeViewModel exists there yet, so recomposition reuses the same instance.
                val vm: HomeViewModel = viewModel(factory = HomeViewModel.Factory(appContainer.authRepository, appContainer.salesRepository, appContainer.financeRepository))
                // Products goes through createRoute() with no arguments rather than a plain route.
                // onNavigateRoute forwards any route string the screen supplies unchanged.
                HomeScreen(
                    viewModel = vm,
                    onOrganizationSelect = { navController.navigate(Screen.OrganizationSelect.route) },
                    onPos = { navController.navigate(Screen.Pos.route) },
                    onCategories = { navController.navigate(Screen.Categories.route) },
                    onProducts = { navController.navigate(Screen.Products.createRoute()) },
                    onCustomers = { navController.navigate(Screen.Customers.route) },
                    onSuppliers = { navController.navigate(Screen.Suppliers.route) },
                    onPurchases = { navController.navigate(Screen.Purchases.route) },
                    onExpenses = { navController.navigate(Screen.Expenses.route) },
                    onLoans = { navController.navigate(Screen.Loans.route) },
                    onHisaberKhata = { navController.navigate(Screen.HisaberKhata.route) },
                    onReports = { navController.navigate(Screen.Reports.route) },
                    onTrialBalance = { navController.navigate(Screen.TrialBalance.route) },
                    onSales = { navController.navigate(Screen.Sales.route) },
                    onInventory = { navController.navigate(Screen.Inventory.route) },
                    onJournal = { navController.navigate(Screen.Journal.route) },
                    onSubscription = { navController.navigate(Screen.Subscription.route) },
                    onTeam = { navController.navigate(Screen.Team.route) },
                    onBranches = { navController.navigate(Screen.Branches.route) },
                    onSync = { navController.navigate(Screen.Sync.route) },
                    onNotifications = { navController.navigate(Screen.Notifications.route) },
                    onNavigateRoute = { route -> navController.navigate(route) },
                    onCheckUpdate = {
                        coroutineScope.launch { checkAppUpdate(context, appContainer, updateInfo) }
                    },
                    onLogout = {
                        // Clear the whole back stack so the user cannot return to signed-in screens
                        navController.navigate(Screen.Login.route) { popUpTo(0) { inclusive = true } }
                    }
                )
    }
}
