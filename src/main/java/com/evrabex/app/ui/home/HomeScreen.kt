/*
 * Home screen with four bottom tabs, all driven by HomeViewModel's state. HOME shows the dashboard
 * overview or the full activity list, SALES shows sales shortcuts and recent sales, REPORTS shows
 * a fixed subset of the menu, and MORE shows the whole menu filtered by a search query. Navigation
 * is not done here: each entry calls one of the callbacks passed in, or onNavigateRoute with a
 * route from Screen. Changes to the tab, sub-view, date filter, tips and search go to the view
 * model and come back through uiState.
 */
package com.evrabex.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.TrendingUp
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.evrabex.app.ui.components.AppNavTab
import com.evrabex.app.ui.components.BebshaBottomNavBar
import com.evrabex.app.ui.navigation.Screen

/**
 * The hub: dashboard stats for the chosen period, recent sales and activities, and a menu that
 * opens every screen of the app. Logout runs the view model's logout, then onLogout.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    viewModel: HomeViewModel,
    onOrganizationSelect: () -> Unit,
    onPos: () -> Unit,
    onCategories: () -> Unit,
    onProducts: () -> Unit,
    onCustomers: () -> Unit,
    onSuppliers: () -> Unit,
    onPurchases: () -> Unit,
    onExpenses: () -> Unit,
    onLoans: () -> Unit,
    onHisaberKhata: () -> Unit,
    onReports: () -> Unit,
    onTrialBalance: () -> Unit,
    onSales: () -> Unit,
    onInventory: () -> Unit,
    onJournal: () -> Unit,
    onSubscription: () -> Unit,
    onTeam: () -> Unit,
    onBranches: () -> Unit,
    onSync: () -> Unit,
    onNotifications: () -> Unit,
    onNavigateRoute: (String) -> Unit,
    onCheckUpdate: () -> Unit,
    onLogout: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A single state source holds the tabs, dashboard figures, lists, loading and errors.
    // Collection pauses while the screen is below STARTED.
    val state by viewModel.uiState.collectAsStateWithLifecycle()

    // Logout takes two steps: the top-bar button calls viewModel.logout, and once the state
    // reports isLoggedOut this effect calls onLogout. Because the effect is keyed on the flag, it
    // reruns only when the flag changes, so onLogout fires once each time the flag turns true.
    LaunchedEffect(state.isLoggedOut) {
        if (state.isLoggedOut) onLogout()
    }

    // Every screen Home opens, as (label, action); the More tab lists them, filtered by the search.
    val menu = listOf(
        "নতুন বিক্রি (POS)" to onPos,
        "বিক্রির তালিকা" to onSales,
        "পণ্য" to onProducts,
        "ক্যাটাগরি" to onCategories,
        "পণ্য আর্কাইভ" to { onNavigateRoute(Screen.ProductArchive.route) },
        "ইনভেন্টরি" to onInventory,
        "স্টক আউট ও ট্রান্সফার" to { onNavigateRoute(Screen.StockOperations.route) },
        "বারকোড লেবেল" to { onNavigateRoute(Screen.BarcodeLabels.route) },
        "গ্রাহক" to onCustomers,
        "হিসাবের খাতা" to onHisaberKhata,
        "সাপ্লায়ার" to onSuppliers,
        "সাপ্লায়ার আর্কাইভ" to { onNavigateRoute(Screen.SupplierArchive.route) },
        "ক্রয়" to onPurchases,
        "খরচ" to onExpenses,
        "খরচের ক্যাটাগরি" to { onNavigateRoute(Screen.ExpenseCategories.route) },
        "ঋণ" to onLoans,
        "মূলধন" to { onNavigateRoute(Screen.Capital.route) },
        "জার্নাল" to onJournal,
        "লেজার স্টেটমেন্ট" to { onNavigateRoute(Screen.LedgerStatement.route) },
        "হিসাবের তালিকা" to { onNavigateRoute(Screen.ChartOfAccounts.route) },
        "ট্রায়াল ব্যালেন্স" to onTrialBalance,
        "ড্যাশবোর্ড রিপোর্ট" to onReports,
        "আর্থিক রিপোর্ট" to { onNavigateRoute(Screen.FinancialReports.route) },
        "সাবস্ক্রিপশন" to onSubscription,
        "টিম" to onTeam,
        "শাখা" to onBranches,
        "প্রতিষ্ঠানের সেটিংস" to { onNavigateRoute(Screen.OrganizationSettings.route) },
        "প্রতিষ্ঠান পরিবর্তন" to onOrganizationSelect,
        "সিঙ্ক" to onSync,
        "নোটিফিকেশন" to onNotifications,
    )

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = {
                    Column(modifier = Modifier.clickable(onClick = onOrganizationSelect)) {
                        // Without an active organization, the title shows a prompt to choose one.
                        // The whole title block, including the user line, opens
                        // onOrganizationSelect.
                        Text(state.activeOrganization?.name ?: "প্রতিষ্ঠান বাছাই করুন", fontWeight = FontWeight.Bold, fontSize = 18.sp)
                        // The user line prefers the name and falls back to the email when the name
                        // is null. Nothing shows when there is no user.
                        state.user?.let { Text(it.name ?: it.email, fontSize = 12.sp) }
                    }
                },
                actions = {
                    IconButton(onClick = onNotifications) { Icon(Icons.Default.Notifications, contentDescription = "নোটিফিকেশন") }
                    IconButton(onClick = onSync) { Icon(Icons.Default.Sync, contentDescription = "সিঙ্ক") }
                    IconButton(onClick = onCheckUpdate) { Icon(Icons.Default.SystemUpdate, contentDescription = "আপডেট চেক") }
                    IconButton(onClick = viewModel::logout) { Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = "লগআউট") }
                },
            )
        },
        bottomBar = {
            BebshaBottomNavBar(
                currentTab = when (state.currentTab) {
                    // This when covers every HomeTab value, so a new value must be mapped here
                    // before the code compiles.
                    HomeTab.HOME -> AppNavTab.HOME
                    HomeTab.SALES -> AppNavTab.SALES
                    HomeTab.REPORTS -> AppNavTab.REPORTS
                    HomeTab.MORE -> AppNavTab.MORE
                },
                onTabSelected = { tab ->
                    when (tab) {
                        // INVENTORY has no HomeTab of its own. Choosing it navigates away through
                        // onInventory instead of switching tabs, so the bar never shows it as the
                        // current tab.
                        AppNavTab.HOME -> viewModel.onTabSelected(HomeTab.HOME)
                        AppNavTab.SALES -> viewModel.onTabSelected(HomeTab.SALES)
                        AppNavTab.INVENTORY -> onInventory()
                        AppNavTab.REPORTS -> viewModel.onTabSelected(HomeTab.REPORTS)
                        AppNavTab.MORE -> viewModel.onTabSelected(HomeTab.MORE)
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // A thin bar is used instead of a full-screen spinner, so the current content stays
            // visible while loading.
            if (state.isLoading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            // Errors appear above whichever tab is open, with a retry button that calls refresh.
            state.errorMessage?.let {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp, modifier = Modifier.weight(1f))
                    TextButton(onClick = viewModel::refresh) { Text("আবার চেষ্টা") }
                }
            }
            when (state.currentTab) {
                // The HOME tab has two sub-views. The full activity list has a button back to the
                // overview, and the overview opens the list through its own button.
                HomeTab.HOME -> if (state.subView == HomeSubView.ACTIVITIES) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("আজকের কার্যক্রম", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                        TextButton(onClick = { viewModel.onSubViewChanged(HomeSubView.OVERVIEW) }) { Text("ফিরে যান") }
                    }
                    ActivityList(state.recentActivities)
                } else {
                    // The arguments are positional and all of the same function type, so their
                    // order must match HomeOverview's parameters; a swap would still compile.
                    HomeOverview(state, viewModel, onPos, onSales, onExpenses, onReports, onHisaberKhata, onProducts, onCustomers, onInventory)
                }
                HomeTab.SALES -> {
                    MenuTile("নতুন বিক্রি (POS)", onPos)
                    MenuTile("সব বিক্রি দেখুন", onSales)
                    Text("সাম্প্রতিক বিক্রি", fontWeight = FontWeight.Bold)
                    RecentSales(state.recentSales)
                }
                // REPORTS picks menu entries by exact label text, so renaming a label in menu
                // silently drops it from this tab. The tiles keep the order they have in menu.
                HomeTab.REPORTS -> menu.filter { (label, _) ->
                    label in listOf("ড্যাশবোর্ড রিপোর্ট", "আর্থিক রিপোর্ট", "ট্রায়াল ব্যালেন্স", "জার্নাল", "লেজার স্টেটমেন্ট", "হিসাবের তালিকা", "মূলধন")
                }.forEach { (label, action) -> MenuTile(label, action) }
                HomeTab.MORE -> {
                    OutlinedTextField(
                        value = state.searchQuery,
                        onValueChange = viewModel::onSearchQueryChanged,
                        label = { Text("খুঁজুন") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // The query is trimmed and matched case-insensitively anywhere in the label,
                    // so a query of only spaces lists every entry.
                    menu.filter { it.first.contains(state.searchQuery.trim(), ignoreCase = true) }
                        .forEach { (label, action) -> MenuTile(label, action) }
                }
            }
        }
    }
}

/**
 * Dashboard body of the HOME tab: period chips, four metric cards, a trend line, the dismissible
 * tips card, quick-action tiles, recent sales and the first activities. It only reads state and
 * forwards clicks to the view model or to the given callbacks.
 */
@Composable
private fun HomeOverview(
    state: HomeUiState,
    viewModel: HomeViewModel,
    onPos: () -> Unit,
    onSales: () -> Unit,
    onExpenses: () -> Unit,
    onReports: () -> Unit,
    onHisaberKhata: () -> Unit,
    onProducts: () -> Unit,
    onCustomers: () -> Unit,
    onInventory: () -> Unit,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The chip whose text equals selectedDateFilter is checked, and the filter text itself
        // serves as the chip's label.
        HomeViewModel.DATE_FILTERS.forEach { filter ->
            FilterChip(
                selected = state.selectedDateFilter == filter,
                onClick = { viewModel.onDateFilterSelected(filter) },
                label = { Text(filter) },
            )
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // weight(1f) makes the two cards share the row equally. Each value is shown as the text
        // the state already holds, and each card opens a related screen.
        HomeMetricCard("বিক্রি", state.periodSales, Icons.Default.TrendingUp, Color(0xFF047857), Color(0xFFD1FAE5), onSales, Modifier.weight(1f))
        HomeMetricCard("খরচ", state.periodExpense, Icons.Default.Payments, Color(0xFFEA580C), Color(0xFFFFEDD5), onExpenses, Modifier.weight(1f))
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        HomeMetricCard("লাভ", state.totalProfit, Icons.Default.AccountBalance, Color(0xFF8B4513), Color(0xFFFEF3C7), onReports, Modifier.weight(1f))
        HomeMetricCard("বাকি পাওনা", state.outstandingDues, Icons.Default.Receipt, Color(0xFFEF4444), Color(0xFFFEE2E2), onHisaberKhata, Modifier.weight(1f))
    }
    // The trend values are shown as the state holds them; no arithmetic is done here.
    Text(
        "আগের সময়ের তুলনায় — বিক্রি ${state.salesTrend} · খরচ ${state.expenseTrend} · লাভ ${state.profitTrend}",
        fontSize = 12.sp,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    // The tips card stays hidden once isTipsDismissed is set.
    if (!state.isTipsDismissed) {
        Card(colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF7ED))) {
            Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "টিপস: নতুন বিক্রি করতে POS খুলুন; ইন্টারনেট না থাকলেও বিক্রি জমা থাকে এবং পরে সিঙ্ক হয়।",
                    fontSize = 13.sp,
                    modifier = Modifier.weight(1f),
                )
                IconButton(onClick = viewModel::dismissTips) { Icon(Icons.Default.Close, contentDescription = "বন্ধ করুন") }
            }
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The four quick actions share the row equally through weight(1f). clickable comes before
        // padding, so the padded area can be tapped too.
        listOf("POS" to onPos, "পণ্য" to onProducts, "গ্রাহক" to onCustomers, "স্টক" to onInventory).forEach { (label, action) ->
            Box(
                modifier = Modifier
                    .weight(1f)
                    .background(MaterialTheme.colorScheme.primaryContainer, RoundedCornerShape(12.dp))
                    .clickable(onClick = action)
                    .padding(vertical = 12.dp),
                contentAlignment = Alignment.Center,
            ) { Text(label, fontWeight = FontWeight.SemiBold, fontSize = 13.sp) }
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("সাম্প্রতিক বিক্রি", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        TextButton(onClick = onSales) { Text("সব দেখুন") }
    }
    RecentSales(state.recentSales)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("আজকের কার্যক্রম", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        TextButton(onClick = { viewModel.onSubViewChanged(HomeSubView.ACTIVITIES) }) { Text("সব কার্যক্রম") }
    }
    // The overview shows at most three activities, or fewer when the list is shorter; the full
    // list is on the ACTIVITIES sub-view.
    ActivityList(state.recentActivities.take(3))
}

/**
 * A tappable card with an icon, a title in the tint colour and a bold value. The icon is
 * decorative, so it has no content description.
 */
@Composable
fun HomeMetricCard(
    title: String,
    value: String,
    icon: ImageVector,
    tint: Color,
    background: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Card(
        modifier = modifier.clickable(onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = background),
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(22.dp))
            Text(title, fontSize = 12.sp, color = tint)
            Text(value, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Draws every sale given, with no paging or cap; an empty list shows a placeholder line instead.
 */
@Composable
private fun RecentSales(sales: List<RecentSaleItem>) {
    if (sales.isEmpty()) Text("এখনো কোনো বিক্রি নেই", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    sales.forEach { sale ->
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                // The if-expression forms only the right-hand side of the +, so the title is
                // always kept and only the walk-in suffix depends on isWalkIn.
                Text(sale.title + if (sale.isWalkIn) " (ওয়াক-ইন)" else "", fontWeight = FontWeight.Medium)
                Text("${sale.itemsCountText} · ${sale.timeText}", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Text(sale.amountText, fontWeight = FontWeight.SemiBold)
        }
    }
}

@Composable
private fun ActivityList(items: List<ActivityItem>) {
    // As with RecentSales, an empty list gives a placeholder and a filled one draws every item
    // given.
    if (items.isEmpty()) Text("কোনো কার্যক্রম নেই", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    items.forEach { item ->
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // A small dot coloured by activity type. The when covers every type, so a new
            // ActivityType must be given a colour here.
            Box(
                modifier = Modifier.size(8.dp).background(
                    when (item.type) {
                        ActivityType.SALE -> Color(0xFF059669)
                        ActivityType.CUSTOMER -> Color(0xFF2563EB)
                        ActivityType.PRODUCT -> Color(0xFFD97706)
                        ActivityType.EXPENSE -> Color(0xFFEF4444)
                    },
                    CircleShape,
                ),
            )
            Column(modifier = Modifier.weight(1f).padding(start = 8.dp)) {
                Text(item.title, fontWeight = FontWeight.Medium)
                Text("${item.subtitle} · ${item.timeText}", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // The amount column is left out when amountText is null.
            item.amountText?.let { Text(it, fontWeight = FontWeight.SemiBold) }
        }
    }
}

/**
 * Each menu entry is a full-width card, and the whole card is the tap target.
 */
@Composable
private fun MenuTile(label: String, onClick: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Text(label, modifier = Modifier.padding(16.dp), fontWeight = FontWeight.Medium)
    }
}
