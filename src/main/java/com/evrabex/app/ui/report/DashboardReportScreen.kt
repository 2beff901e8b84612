/*
 * Builds the report screen by collecting ReportViewModel's state and drawing the branch and period
 * filters, the alert cards, the summary cards and then the body of whichever sub tab is selected.
 * The view model owns the period, preset, branch and sub tab. The screen only forwards chip and
 * menu choices to it and reads the new state back. The sales detail list is the exception: it is
 * fetched here straight from FinanceApiService into remembered local state, keyed by the state's
 * start date, end date and branch, so every change of those three refetches it. The private and
 * public composables further down are the shared building blocks for cards, rows and charts.
 */
package com.evrabex.app.ui.report

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.TrendingUp
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.outlined.Store
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.evrabex.app.data.local.SecureStorage
import com.evrabex.app.data.remote.api.FinanceApiService
import com.evrabex.app.data.remote.dto.ReportSalesDataDto
import com.evrabex.app.ui.components.AppNavTab
import com.evrabex.app.ui.components.BebshaBottomNavBar
import com.evrabex.app.ui.components.ChoiceChips
import com.evrabex.app.ui.components.ErrorBanner
import com.evrabex.app.ui.theme.BgCard
import com.evrabex.app.ui.theme.BorderColor
import com.evrabex.app.ui.theme.BrandOrange
import com.evrabex.app.ui.theme.GreenGrowth
import com.evrabex.app.ui.theme.SurfaceWarm
import com.evrabex.app.ui.theme.TextDark
import com.evrabex.app.ui.theme.TextMuted
import kotlinx.coroutines.CancellationException

/** The period presets ReportViewModel.selectPreset knows; "৭ দিন" is the state's default. */
private val reportPresets = listOf(
    "\u0986\u099c",
    "৭ দিন",
    "\u09e9\u09e6 \u09a6\u09bf\u09a8",
    "\u098f\u0987 \u09ae\u09be\u09b8",
)

/** Sub tabs of the report; the first is the state's default. */
private val reportSubTabs = listOf("\u09ac\u09bf\u0995\u09cd\u09b0\u09df", "পণ্য", "গ্রাহক")

/**
 * Dashboard report: branch and period filters, the KPIs, the sales graph, payment split, top
 * products and customers, category shares and the sales detail list (GET reports/sales for the
 * same period and branch).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DashboardReportScreen(
    viewModel: ReportViewModel,
    financeApi: FinanceApiService,
    secureStorage: SecureStorage,
    onBack: () -> Unit,
    onNavigateToSales: () -> Unit,
    onNavigateToProducts: () -> Unit,
    onNavigateToCustomers: () -> Unit,
    onNavigateToExpenses: () -> Unit,
    onNavigateToInventory: () -> Unit,
    onNotificationsClick: () -> Unit,
    onTabSelected: (AppNavTab) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The State object itself is kept, not just its value, because the helper composables below
    // take it. collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED.
    val state = viewModel.uiState.collectAsStateWithLifecycle()
    val s = state.value
    // Menu visibility is local UI state. It is handed to dropdownMenuContent together with the
    // view model and the screen state.
    val branchMenuExpanded = remember { mutableStateOf(false) }
    // Starts as "ALL" and is passed as a MutableState to DashboardSalesCardContent. The choice
    // survives recomposition but is lost when this screen leaves the composition.
    val salesDetailFilter = remember { mutableStateOf("ALL") }
    val salesData = remember { mutableStateOf<ReportSalesDataDto?>(null) }
    val salesError = remember { mutableStateOf<String?>(null) }

    // The sales detail list follows the period and branch of the figures above.
    LaunchedEffect(s.startDate, s.endDate, s.selectedBranchId) {
        // With no active organization the effect ends without a request, and salesData and
        // salesError keep whatever they last held.
        val orgId = secureStorage.getActiveOrganizationId() ?: return@LaunchedEffect
        try {
            // The request is built from the same start, end and branch values that keyed the
            // effect, so the list covers exactly the period and branch of the figures above.
            val res = financeApi.getSalesSummaryReport(orgId, s.startDate, s.endDate, s.selectedBranchId)
            if (res.isSuccessful) {
                salesData.value = res.body()?.data
                salesError.value = null
            } else {
                salesData.value = null
                // A non-2xx reply clears the old list and shows its HTTP code; for example, a 500
                // gives a message ending in "(500)".
                salesError.value = "বিক্রির তালিকা আনা যায়নি (${res.code()})"
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            salesData.value = null
            // Exceptions without a message fall back to the fixed text.
            salesError.value = e.message ?: "বিক্রির তালিকা আনা যায়নি"
        }
    }

    // In the content modifier chain, the Scaffold padding is applied before verticalScroll and the
    // 16dp padding after it. The outer insets therefore stay fixed, while the 16dp margin scrolls
    // with the content.
    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text("রিপোর্ট", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                },
                actions = {
                    IconButton(onClick = onNotificationsClick) {
                        Icon(Icons.Filled.Notifications, contentDescription = "নোটিফিকেশন")
                    }
                },
            )
        },
        bottomBar = { BebshaBottomNavBar(currentTab = AppNavTab.REPORTS, onTabSelected = onTabSelected) },
        containerColor = SurfaceWarm,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Box {
                // The button label is the branch name from state, so it changes only after the
                // view model applies a choice.
                OutlinedButton(onClick = { branchMenuExpanded.value = true }) {
                    Icon(Icons.Outlined.Store, contentDescription = null, modifier = Modifier.size(16.dp), tint = BrandOrange)
                    Spacer(Modifier.width(6.dp))
                    Text(s.selectedBranchName, color = TextDark)
                }
                // Tapping outside the menu resets the flag, which closes the menu.
                DropdownMenu(expanded = branchMenuExpanded.value, onDismissRequest = { branchMenuExpanded.value = false }) {
                    dropdownMenuContent(viewModel, branchMenuExpanded, state)
                }
            }
            // The identity lambda passes each preset string through unchanged. The same strings
            // are compared with s.selectedPreset and sent to selectPreset.
            ChoiceChips(reportPresets, s.selectedPreset, { it }, viewModel::selectPreset)
            Text(s.dateRangeText, color = TextMuted, fontSize = 12.sp)

            // The progress bar and the error banner sit above the cards, which keep showing the
            // last state while a reload runs.
            if (s.isLoading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            s.errorMessage?.let { ErrorBanner(it) }

            // The low-stock alert appears only for a positive count. The profit alert below is
            // always shown.
            if (s.lowStockCount > 0) {
                FinancialAlertCard("লো-স্টক সতর্কতা", "${s.lowStockCount} টি পণ্যের স্টক কম", true, false, 0xFFDC2626)
            }
            // isWarning is false and isPositive is true, so FinancialAlertCard picks the
            // trending-up icon for this card.
            FinancialAlertCard("লাভের মার্জিন", "আনুমানিক লাভ ${s.totalProfitFormatted} (${s.profitMarginPercent})", false, true, 0xFF16A34A)

            // Tapping the sales summary leads to the sales screen.
            ReportCard(onClick = onNavigateToSales) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Text("বিক্রির সারসংক্ষেপ", color = TextDark, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(10.dp))
                    SummaryRow("মোট বিক্রি", s.totalSalesFormatted, isCurrency = true)
                    SummaryRow("বিক্রিত পণ্য", s.totalItemsSold)
                    SummaryRow("ডিসকাউন্ট", s.discountFormatted, isCurrency = true)
                    SummaryRow("ফেরত", s.returnFormatted, isCurrency = true)
                    SummaryRow("নিট বিক্রি", s.netSalesFormatted, isCurrency = true, isPositive = true)
                    SummaryRow("আনুমানিক লাভ", s.totalProfitFormatted, isCurrency = true, isPositive = true)
                    SummaryRow("লাভের হার", s.profitMarginPercent)
                }
            }
            ReportCard(onClick = onNavigateToExpenses) {
                Column(modifier = Modifier.padding(12.dp)) {
                    // A missing summary shows as a formatted zero rather than an empty row. The
                    // explicit valueColor overrides SummaryRow's default colour.
                    SummaryRow("মোট খরচ", formatAmount(s.summary?.totalExpenses ?: java.math.BigDecimal.ZERO), isCurrency = true, valueColor = Color(0xFFDC2626))
                    SummaryRow("নিট লাভ", formatAmount(s.summary?.totalProfit ?: java.math.BigDecimal.ZERO), isCurrency = true, isPositive = true)
                }
            }

            // Same string-based chips as the presets; the choice goes to selectSubTab.
            ChoiceChips(reportSubTabs, s.selectedSubTab, { it }, viewModel::selectSubTab)

            // The branch is chosen by string equality with reportSubTabs. Any selectedSubTab that
            // matches neither the second nor the third entry, including the first entry, falls to
            // the else branch.
            when (s.selectedSubTab) {
                // Second sub tab. The first two cards lead to the products and inventory screens;
                // the ranking and category cards are not clickable.
                reportSubTabs[1] -> {
                    ReportCard(onClick = onNavigateToProducts) { cardContent(state) }
                    ReportCard(onClick = onNavigateToInventory) {
                        StockSummary(state)
                        Text(
                            "মোট মজুদ: ${s.totalStockPcsFormatted}",
                            color = TextMuted,
                            fontSize = 11.sp,
                            modifier = Modifier.padding(start = 12.dp, bottom = 12.dp),
                        )
                    }
                    ReportCard {
                        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text("সেরা পণ্য", color = TextDark, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            // An empty list still shows the heading, with a placeholder line under
                            // it.
                            if (s.topProducts.isEmpty()) Text("কোনো তথ্য নেই", color = TextMuted, fontSize = 12.sp)
                            s.topProducts.forEach { p ->
                                RankedRow(p.rank, p.name, p.qtyText, p.revenueText)
                            }
                        }
                    }
                    ReportCard {
                        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text("ক্যাটাগরি অনুযায়ী পণ্য", color = TextDark, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            if (s.categoryShares.isEmpty()) Text("কোনো তথ্য নেই", color = TextMuted, fontSize = 12.sp)
                            s.categoryShares.forEach { c ->
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // Each category gets an 8dp dot in its own colour, built from
                                    // c.colorHex.
                                    Box(Modifier.size(8.dp).background(Color(c.colorHex), CircleShape))
                                    Spacer(Modifier.width(6.dp))
                                    Text(c.name, modifier = Modifier.weight(1f), color = TextDark, fontSize = 12.sp)
                                    // For example, productCount 12 and percent 40 render as "12 টি
                                    // • 40%".
                                    Text("${c.productCount} টি • ${c.percent}%", color = TextDark, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                }
                            }
                        }
                    }
                }

                reportSubTabs[2] -> {
                    // Third sub tab. The summary card leads to the customers screen, and the list
                    // card below reuses RankedRow with phone and due text.
                    ReportCard(onClick = onNavigateToCustomers) { ReportSummaryColumnContent(state) }
                    ReportCard {
                        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text("গ্রাহক তালিকা", color = TextDark, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            if (s.topCustomers.isEmpty()) Text("কোনো তথ্য নেই", color = TextMuted, fontSize = 12.sp)
                            s.topCustomers.forEach { c ->
                                RankedRow(c.rank, c.name, c.phone, c.dueText)
                            }
                        }
                    }
                }

                else -> {
                    // First sub tab, and also the fallback for any unmatched sub tab value.
                    ReportCard {
                        Column(modifier = Modifier.padding(12.dp)) {
                            Text("গত ৭ দিনের বিক্রি (হাজার ৳)", color = TextDark, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.height(8.dp))
                            // The graph gets the state's points as given; scaling and the empty
                            // case are handled inside SalesGraph.
                            SalesGraph(s.graphPoints)
                        }
                    }
                    ReportCard { DashboardReportScreenCardContent(state) }
                    // Both cards take weight 1f, so they split the row width equally after the
                    // 12dp gap.
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // The content parameter takes a ColumnScope lambda, so
                        // dashboardReportCardContent(state) returns that lambda instead of drawing
                        // directly.
                        ReportCard(modifier = Modifier.weight(1f), content = dashboardReportCardContent(state))
                        // The returned lambda is invoked with the card's own ColumnScope as its
                        // receiver.
                        ReportCard(modifier = Modifier.weight(1f)) { DashboardReportScreenColumnContent(state).invoke(this) }
                    }
                    ReportCard {
                        // The value is read once into a local so that the null check smart-casts
                        // it. The error branch reads salesError.value again, and the !! uses the
                        // value it has just checked.
                        val data = salesData.value
                        when {
                            // A loaded list wins over an error message. The loading text shows
                            // only while both are null.
                            data != null -> DashboardSalesCardContent(data, salesDetailFilter)
                            salesError.value != null -> Text(salesError.value!!, color = Color(0xFFDC2626), fontSize = 12.sp, modifier = Modifier.padding(14.dp))
                            else -> Text("লোড হচ্ছে...", color = TextMuted, fontSize = 12.sp, modifier = Modifier.padding(14.dp))
                        }
                    }
                }
            }
        }
    }
}

/** A white report card, clickable where it leads to another screen. */
@Composable
private fun ReportCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // fillMaxWidth is chained after the caller's modifier, so a weight passed in from a Row still
    // applies. clickable is added only when onClick is given, so plain cards get no ripple or
    // click semantics.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = BgCard),
        content = content,
    )
}

/** "1. Name  (detail)  value" line of the top products and customers lists. */
@Composable
private fun RankedRow(rank: Int, name: String, detail: String, value: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The fixed 22dp rank column keeps the names aligned for one- and two-digit ranks.
        Text("$rank.", color = TextMuted, fontSize = 12.sp, modifier = Modifier.width(22.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(name, color = TextDark, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Text(detail, color = TextMuted, fontSize = 10.sp)
        }
        Text(value, color = TextDark, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

/** Bars of the daily sales (in thousands), oldest day first. */
@Composable
private fun SalesGraph(points: List<SalesGraphPoint>) {
    // With no points, the placeholder replaces the whole 120dp graph area.
    if (points.isEmpty()) {
        Text("কোনো তথ্য নেই", color = TextMuted, fontSize = 12.sp)
        return
    }
    // The tallest bar is the reference. If the largest amount is zero or less, 1 is used instead,
    // so the division below never divides by zero; all-zero data then draws zero-height bars.
    val max = points.maxOf { it.amountK }.takeIf { it > 0f } ?: 1f
    Row(
        modifier = Modifier.fillMaxWidth().height(120.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // Each bar column takes weight 1f, so n points share the width equally after the 6dp gaps.
        points.forEach { p ->
            Column(
                modifier = Modifier.weight(1f).fillMaxHeight(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Bottom,
            ) {
                // Locale.US fixes the dot as the decimal separator and keeps ASCII digits whatever
                // the device locale; for example, 12.345 prints as "12.3".
                Text(String.format(java.util.Locale.US, "%.1f", p.amountK), color = TextMuted, fontSize = 8.sp)
                // Heights scale so that the largest amount is 70dp tall. With amounts 2.0 and 5.0,
                // max is 5.0, so the bars are 28dp and 70dp.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height((70 * p.amountK / max).dp)
                        .background(BrandOrange, RoundedCornerShape(topStart = 3.dp, topEnd = 3.dp))
                )
                // One line only, so long day labels cannot push the bars up.
                Text(p.dayLabel, color = TextMuted, fontSize = 8.sp, maxLines = 1)
            }
        }
    }
}

/** An alert line: a warning, a good sign or plain information, tinted with the given colour. */
@Composable
fun FinancialAlertCard(
    title: String,
    message: String,
    isWarning: Boolean,
    isPositive: Boolean,
    colorHex: Long,
) {
    val color = Color(colorHex)
    // The card background is the given colour at 8% alpha, and the icon and title use it at full
    // strength.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = color.copy(alpha = 0.08f)),
    ) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = when {
                    isWarning -> Icons.Filled.Warning
                    isPositive -> Icons.AutoMirrored.Filled.TrendingUp
                    else -> Icons.Filled.Info
                },
                contentDescription = null,
                tint = color,
                modifier = Modifier.size(20.dp),
            )
            Spacer(Modifier.width(10.dp))
            Column {
                Text(title, color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Text(message, color = TextDark, fontSize = 12.sp)
            }
        }
    }
}

/** Two-part pie: the first share in the brand orange, the second in its light tint. */
@Composable
fun SalesTypePieChart(
    firstPercent: Int,
    secondPercent: Int,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier = modifier) {
        // The pie uses the smaller canvas side as its diameter, so it always stays round.
        val diameter = size.minDimension
        val arcSize = Size(diameter, diameter)
        // The full background circle is drawn first, so any share not covered by the two arcs
        // shows in the border colour. For example, 60 and 30 leave 36 degrees of it visible.
        drawCircle(color = BorderColor, radius = diameter / 2)
        // Percent becomes degrees by 360 × p / 100, so 60 gives 216. Angle -90 is the top, and
        // arcs sweep clockwise from there.
        val firstSweep = 360f * firstPercent / 100f
        drawArc(color = BrandOrange, startAngle = -90f, sweepAngle = firstSweep, useCenter = true, size = arcSize)
        // The second arc starts where the first ends. With 60 and 30 it starts at 126 degrees and
        // sweeps 108.
        drawArc(
            color = Color(0xFFFED7AA),
            startAngle = -90f + firstSweep,
            sweepAngle = 360f * secondPercent / 100f,
            useCenter = true,
            size = arcSize,
        )
    }
}

/**
 * "label ... value" line of the summary cards. Amounts (isCurrency) are bold; a positive figure
 * shows in green unless valueColor is given.
 */
@Composable
fun SummaryRow(
    label: String,
    value: String,
    isCurrency: Boolean = false,
    isPositive: Boolean = false,
    valueColor: Color = Color.Unspecified,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label takes all the spare width, pushing the value to the right edge.
        Text(label, modifier = Modifier.weight(1f), color = TextMuted, fontSize = 11.sp)
        Text(
            value,
            color = when {
                // Color.Unspecified, the default, means no colour was given. An explicit
                // valueColor beats isPositive; otherwise positive values are green and the rest
                // use the dark text colour.
                valueColor != Color.Unspecified -> valueColor
                isPositive -> GreenGrowth
                else -> TextDark
            },
            fontSize = 12.sp,
            fontWeight = if (isCurrency) FontWeight.Bold else FontWeight.SemiBold,
        )
    }
}
