/*
 * Renders the sales list by collecting SalesViewModel's state and drawing a search field, a
 * scrollable row of branch chips, a row of status chips and a lazy list of sale cards. The
 * controls draw nothing themselves: each one forwards the user's choice to the view model
 * (onSearchChange, onBranchFilterSelect, onStatusFilterSelect, loadSales), and the screen shows
 * state.sales exactly as it arrives. Tapping a card hands its SaleRecord to onSaleClick, and the
 * bottom bar maps each tab to one of the navigation callbacks.
 */
package com.evrabex.app.ui.sales

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.evrabex.app.domain.model.SaleRecord
import com.evrabex.app.ui.components.AppNavTab
import com.evrabex.app.ui.components.BebshaBottomNavBar
import com.evrabex.app.ui.components.StatusPill
import com.evrabex.app.ui.components.formatIsoDate
import com.evrabex.app.ui.components.formatTaka

/** Status filter choices; null means every status. */
private val statusFilters: List<Pair<String?, String>> = listOf(
    null to "সব",
    "COMPLETED" to "সম্পন্ন",
    "CANCELLED" to "বাতিল",
)

/**
 * বিক্রির তালিকা: search, branch and status filters over the organization's sales; a row opens its
 * detail.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SalesListScreen(
    vm: SalesViewModel,
    onBack: () -> Unit,
    onSaleClick: (SaleRecord) -> Unit,
    onNavigateHome: () -> Unit,
    onNavigatePos: () -> Unit,
    onNavigateInventory: () -> Unit,
    onNavigateReports: () -> Unit,
    onNavigateSync: () -> Unit,
) {
    // The by delegate reads the latest state on every recomposition; collection runs only while
    // the lifecycle is at least STARTED.
    val state by vm.uiState.collectAsStateWithLifecycle()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("বিক্রির তালিকা") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "ফিরে যান")
                    }
                },
                actions = {
                    IconButton(onClick = onNavigateSync) { Icon(Icons.Default.Sync, contentDescription = "সিঙ্ক") }
                    IconButton(onClick = vm::loadSales) { Icon(Icons.Default.Refresh, contentDescription = "রিফ্রেশ") }
                },
            )
        },
        bottomBar = {
            BebshaBottomNavBar(
                currentTab = AppNavTab.SALES,
                onTabSelected = { tab ->
                    when (tab) {
                        // SALES is the current tab here, yet tapping it calls onNavigatePos, and
                        // MORE leads home just like HOME.
                        AppNavTab.HOME -> onNavigateHome()
                        AppNavTab.SALES -> onNavigatePos()
                        AppNavTab.INVENTORY -> onNavigateInventory()
                        AppNavTab.REPORTS -> onNavigateReports()
                        AppNavTab.MORE -> onNavigateHome()
                    }
                },
            )
        },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 12.dp)) {
            // The field shows state.searchQuery, so each keystroke appears only once the view
            // model writes it back into state.
            OutlinedTextField(
                value = state.searchQuery,
                onValueChange = vm::onSearchChange,
                label = { Text("বিক্রি নং / গ্রাহক খুঁজুন") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // "All branches" is selected exactly when selectedBranchId is null, and tapping it
                // sends null to clear the branch filter.
                FilterChip(
                    selected = state.selectedBranchId == null,
                    onClick = { vm.onBranchFilterSelect(null) },
                    label = { Text("সব শাখা") },
                )
                // One chip per branch in state.branches. Selection compares ids, so a branch whose
                // id equals selectedBranchId is highlighted.
                for (branch in state.branches) {
                    FilterChip(
                        selected = state.selectedBranchId == branch.id,
                        onClick = { vm.onBranchFilterSelect(branch.id) },
                        label = { Text(branch.name) },
                    )
                }
            }
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Each Pair is destructured into status and label. The null entry is selected when
                // selectedStatus is null and sends null when tapped.
                for ((status, label) in statusFilters) {
                    FilterChip(
                        selected = state.selectedStatus == status,
                        onClick = { vm.onStatusFilterSelect(status) },
                        label = { Text(label) },
                    )
                }
            }
            if (state.isLoading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            // The error text sits above the list, so any sales already in state still show beneath
            // it.
            state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
            // The empty message is held back while loading, so a list that is empty during a
            // reload shows only the progress bar.
            if (!state.isLoading && state.sales.isEmpty()) {
                Text("কোনো বিক্রি পাওয়া যায়নি", modifier = Modifier.padding(vertical = 16.dp))
            }
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(vertical = 6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Keying rows by id keeps each row's identity when filtering reorders the list.
                // LazyColumn requires these ids to be unique and fails on a duplicate key.
                items(state.sales, key = { it.id }) { sale ->
                    Card(modifier = Modifier.fillMaxWidth().clickable { onSaleClick(sale) }) {
                        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(sale.saleNumber, fontWeight = FontWeight.SemiBold)
                                Text(
                                    listOfNotNull(sale.customerName ?: "সাধারণ ক্রেতা", sale.branchName, sale.completedAt?.formatIsoDate())
                                        .joinToString(" • "),
                                    fontSize = 12.sp,
                                )
                                // signum ignores BigDecimal scale, so a due of 0.00 counts as zero
                                // and no due line is shown; negative amounts are hidden too.
                                if (sale.dueAmount.signum() > 0) {
                                    Text("বাকি ${formatTaka(sale.dueAmount)}", fontSize = 12.sp, color = MaterialTheme.colorScheme.error)
                                }
                            }
                            Column(horizontalAlignment = Alignment.End) {
                                // The total and the status pill are right-aligned in their own
                                // column next to the weighted details column.
                                Text(formatTaka(sale.totalAmount), fontWeight = FontWeight.Bold)
                                StatusPill(sale.status)
                            }
                        }
                    }
                }
            }
        }
    }
}
