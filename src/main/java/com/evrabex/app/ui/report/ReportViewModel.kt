/*
 * Builds the report screen's state from the repositories. loadBranches fills the branch list, and
 * loadReport fills local counts from master data and sales figures from the server dashboard.
 * Where a server value is missing or not above zero, loadReport uses totals from up to 100 recent
 * sales instead. Each change to the date preset or branch writes the filter into uiState first and
 * then calls loadReport, which reads the filter back from that state. The top-level helpers turn
 * amounts, counts and dates into display text with Bengali digits.
 */
package com.evrabex.app.ui.report

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.evrabex.app.data.local.SecureStorage
import com.evrabex.app.domain.model.DashboardSummary
import com.evrabex.app.domain.repository.FinanceRepository
import com.evrabex.app.domain.repository.MasterDataRepository
import com.evrabex.app.domain.repository.SalesRepository
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Returns a human-readable date range string for the last N days. */
internal fun computeDateRangeText(daysBack: Int): String {
    val calEnd = Calendar.getInstance()
    val calStart = Calendar.getInstance()
    // Both ends come from the current clock, and a daysBack of zero or less leaves the start on
    // today, so the same day is shown twice; the US locale gives English month abbreviations.
    if (daysBack > 0) calStart.add(Calendar.DAY_OF_YEAR, -daysBack)
    val sdf = SimpleDateFormat("d MMM yyyy", Locale.US)
    return "${sdf.format(calStart.time)} - ${sdf.format(calEnd.time)}"
}

/** Converts English digits to Bengali digits. */
internal fun String.toBengaliDigits(): String {
    // Any character other than 0 to 9, such as commas, spaces or the currency sign, passes through
    // unchanged; the map is rebuilt on every call.
    val map = mapOf(
        '0' to '০', '1' to '১', '2' to '২', '3' to '৩', '4' to '৪',
        '5' to '৫', '6' to '৬', '7' to '৭', '8' to '৮', '9' to '৯'
    )
    return this.map { map[it] ?: it }.joinToString("")
}

/** Formats a BigDecimal to Bengali-number currency string. */
internal fun formatAmount(amount: BigDecimal): String {
    // Rounds half up to whole units and groups with US commas before the digits are swapped:
    // 1234.5 becomes 1235, then "1,235", which is then prefixed with the taka sign.
    val fmt = NumberFormat.getNumberInstance(Locale.US)
    val num = fmt.format(amount.setScale(0, RoundingMode.HALF_UP))
    return "৳ $num".toBengaliDigits()
}

/**
 * masterDataRepository is optional; without it the local counts block is skipped and the top
 * products list is never padded.
 */
class ReportViewModel(
    private val financeRepository: FinanceRepository,
    private val salesRepository: SalesRepository,
    private val secureStorage: SecureStorage,
    private val masterDataRepository: MasterDataRepository? = null,
) : ViewModel() {

    /**
     * Every write goes through update, so the two coroutines started by loadReport each copy from
     * the latest value.
     */
    private val _uiState = MutableStateFlow(ReportUiState())
    val uiState: StateFlow<ReportUiState> = _uiState.asStateFlow()

    /**
     * Holds the server and sales report coroutine so that a later loadReport can cancel it; the
     * master data coroutine is not kept here.
     */
    private var reportJob: Job? = null

    /**
     * Both loads start on construction, and loadReport at this point uses ReportUiState's default
     * filter fields.
     */
    init {
        loadBranches()
        loadReport()
    }

    fun loadBranches() {
        // Without an active organization the method returns and leaves the state untouched.
        val orgId = secureStorage.getActiveOrganizationId() ?: return
        viewModelScope.launch {
            val result = salesRepository.getBranches(orgId)
            // Only success changes the state; a failed result keeps the earlier branch list and
            // name.
            result.onSuccess { fetchedBranches ->
                val defaultBranch = fetchedBranches.firstOrNull { it.isDefault } ?: fetchedBranches.firstOrNull()
                _uiState.update { 
                    it.copy(
                        branches = fetchedBranches, 
                        selectedBranchName = defaultBranch?.name ?: "Main Branch"
                    ) 
                }
            }
        }
    }

    fun loadReport() {
        val orgId = secureStorage.getActiveOrganizationId()
        // With no organization only the error is set; isLoading is never turned on in this case.
        if (orgId == null) {
            _uiState.update { it.copy(errorMessage = "No active organization selected.") }
            return
        }

        // The snapshot is taken before the loading flag is set, and its filter fields are the ones
        // that selectPreset or onBranchSelected wrote just before the call.
        val state = _uiState.value

        // Clears any earlier error; isLoading goes back to false only when the report coroutine
        // finishes.
        _uiState.update { it.copy(isLoading = true, errorMessage = null) }

        // Fetch local database counts aggregation
        if (masterDataRepository != null) {
            // Runs apart from reportJob and is not cancelled by later calls; each flow is read
            // once with firstOrNull, and an empty flow counts as an empty list.
            viewModelScope.launch {
                try {
                    val allProducts = masterDataRepository.observeProducts(orgId).firstOrNull() ?: emptyList()
                    val allCustomers = masterDataRepository.observeCustomers(orgId).firstOrNull() ?: emptyList()
                    val allCategories = masterDataRepository.observeCategories(orgId).firstOrNull() ?: emptyList()

                    // Calculate stock: a product is low when its stock, summed over the branches'
                    // inventory rows, is at or below a minimum set above 0. A product with no row,
                    // or any product while no inventory is loaded, is not counted.
                    val stock = masterDataRepository.getInventory(orgId).getOrNull().orEmpty().groupBy { it.productId }.mapValues { (_, rows) -> rows.sumOf { it.quantity } }
                    val lowStockCount = allProducts.count { p -> p.minStock > 0 && stock[p.id]?.let { it <= p.minStock } == true }
                    
                    // With no products the split stays at 100 in stock and 0 low.
                    var inStockPct = 100
                    if (allProducts.isNotEmpty()) {
                        // For example, 10 products with 3 low gives 70% in stock and 30% low. The
                        // coerceIn keeps the result inside 0..100.
                        inStockPct = ((allProducts.size - lowStockCount).toDouble() / allProducts.size * 100).toInt().coerceIn(0, 100)
                    }
                    val lowStockPct = 100 - inStockPct

                    // Calculate categories items
                    val catItems = allCategories.mapIndexed { index, cat ->
                        val itemsInCat = allProducts.count { it.categoryId == cat.id }
                        // Integer division truncates, so 3 of 8 products gives 37, and the shares
                        // can add up to less than 100; a product whose categoryId matches no
                        // category counts in no share.
                        val percent = if (allProducts.isNotEmpty()) (itemsInCat * 100 / allProducts.size) else 0
                        // Colors repeat by list position every five categories, so the sixth
                        // category reuses the first color.
                        val color = when (index % 5) {
                            0 -> 0xFFEA580C
                            1 -> 0xFF3B82F6
                            2 -> 0xFF10B981
                            3 -> 0xFF8B5CF6
                            else -> 0xFFD946EF
                        }
                        CategoryShareItem(cat.name, itemsInCat, percent, color)
                    }

                    // Top Customers
                    val customersList = allCustomers.take(5).mapIndexed { index, cust ->
                        CustomerReportItem(
                            rank = index + 1,
                            name = cust.name,
                            phone = cust.phone ?: "N/A",
                            dueText = formatAmount(BigDecimal.valueOf(cust.openingBalance))
                        )
                    }

                    // The top customers are the first five in the order the repository returns
                    // them, not sorted, and each dueText comes from the opening balance. This
                    // update and the report update set different fields, so neither overwrites the
                    // other, whichever one finishes first.
                    _uiState.update {
                        it.copy(
                            realProducts = allProducts,
                            realCustomers = allCustomers,
                            totalCustomersFormatted = allCustomers.size.toString().toBengaliDigits(),
                            totalProductsFormatted = allProducts.size.toString().toBengaliDigits(),
                            totalCategoriesFormatted = allCategories.size.toString().toBengaliDigits(),
                            topCustomers = customersList,
                            categoryShares = catItems,
                            inStockPercent = inStockPct,
                            lowStockPercent = lowStockPct,
                            lowStockCount = lowStockCount
                        )
                    }
                } catch (e: Exception) {
                    // Ignore
                }
            }
        }

        // Cancelling the earlier report job stops the results for an older filter from arriving
        // after the newer ones.
        reportJob?.cancel()
        reportJob = viewModelScope.launch {
            // Fetch server metrics Dashboard
            val dashResult = financeRepository.getDashboardReport(
                organizationId = orgId,
                startDate = state.startDate,
                endDate = state.endDate,
                branchId = state.selectedBranchId
            )
            // A failed dashboard call gives null here, so every server value below falls back.
            val serverSummary: DashboardSummary? = dashResult.getOrNull()

            // Fetch recent sales records as local fallback
            val historyResult = salesRepository.getSales(orgId, limit = 100)
            // A failed sales fetch gives an empty list, which makes every local total zero.
            val recentSales = historyResult.getOrNull() ?: emptyList()

            // Calculate local fallback metrics
            val localTotalSales = recentSales.fold(BigDecimal.ZERO) { acc, s -> acc.add(s.totalAmount) }
            val localCollections = recentSales.fold(BigDecimal.ZERO) { acc, s -> acc.add(s.paidAmount) }
            val localReceivables = recentSales.fold(BigDecimal.ZERO) { acc, s -> acc.add(s.dueAmount) }
            val localDiscount = recentSales.fold(BigDecimal.ZERO) { acc, s -> acc.add(s.discountAmount) }

            // Select values
            var finalTotalSales = serverSummary?.totalSales ?: BigDecimal.ZERO
            // A server total that is missing, zero or negative is replaced by the sum over the
            // recent sales; collections and receivables are chosen by the same rule below.
            if (finalTotalSales <= BigDecimal.ZERO) {
                finalTotalSales = localTotalSales
            }

            val finalCollections = if (serverSummary?.totalCollections != null && serverSummary.totalCollections > BigDecimal.ZERO) {
                serverSummary.totalCollections
            } else {
                localCollections
            }

            val finalReceivables = if (serverSummary?.totalReceivables != null && serverSummary.totalReceivables > BigDecimal.ZERO) {
                serverSummary.totalReceivables
            } else {
                localReceivables
            }

            // Inventory value has no local fallback and shows zero when the server gives none.
            val finalInventory = serverSummary?.estimatedInventoryValue ?: BigDecimal.ZERO

            // Calculate total items quantity sold from local recent sales (complementing server details)
            val totalItemsQty = recentSales.sumOf { sale -> 
                sale.items.fold(0) { acc, item -> acc + item.quantity.toInt() } 
            }

            // Estimate profit as 28% of net sales, and the margin from it
            val netSales = if (finalTotalSales > localDiscount) finalTotalSales.subtract(localDiscount) else BigDecimal.ZERO
            // For example, sales of 10,000 with a discount of 500 give net sales of 9,500 and a
            // profit of 2,660; a discount at or above the sales total makes both net sales and
            // profit zero.
            val profitAmount = netSales.multiply(BigDecimal("0.28")).setScale(0, RoundingMode.HALF_UP)
            
            // The margin divides profit by gross sales, not net, and truncates, so 2,660 of 10,000
            // gives 26; with no sales a fixed zero-percent string is shown.
            val marginPercent = if (finalTotalSales > BigDecimal.ZERO) {
                (100 * (profitAmount.toDouble() / finalTotalSales.toDouble())).toInt().toString().toBengaliDigits() + "%"
            } else "\u09e6%"

            // Collections of 7,500 against sales of 10,000 give 75 cash and 25 credit; coerceIn
            // caps cash at 100 when collections exceed sales, and no sales counts as all cash.
            val cashPct = if (finalTotalSales > BigDecimal.ZERO) {
                (100 * (finalCollections.toDouble() / finalTotalSales.toDouble())).toInt().coerceIn(0, 100)
            } else 100
            val creditPct = 100 - cashPct

            // Top Products grouping from actual fetched history
            val productSalesMap = mutableMapOf<String, Pair<Double, BigDecimal>>() // name -> (qty, total)
            // Items are keyed by product name, so products that share a name are merged; quantity
            // and line total add up across every recent sale.
            recentSales.forEach { sale ->
                sale.items.forEach { item ->
                    val current = productSalesMap[item.productName] ?: Pair(0.0, BigDecimal.ZERO)
                    val newQty = current.first + item.quantity
                    val newTotal = current.second.add(item.lineTotal)
                    productSalesMap[item.productName] = Pair(newQty, newTotal)
                }
            }
            
            // Ranking goes by quantity sold, not revenue, and the stable sort leaves ties in the
            // order the names were first seen; qtyText truncates fractional quantities.
            val actualTopProducts = productSalesMap.entries
                .sortedByDescending { it.value.first }
                .take(5)
                .mapIndexed { index, entry ->
                    TopProductReportItem(
                        rank = index + 1,
                        name = entry.key,
                        qtyText = "${entry.value.first.toInt()} pcs",
                        revenueText = formatAmount(entry.value.second)
                    )
                }

            // Ensure we have 5 products for standard display
            val finalTopProductsList = actualTopProducts.toMutableList()
            // Fills the list from master data products not already listed, each with 0 pcs and its
            // selling price as revenue; without a master data repository nothing is added, so
            // fewer than five can remain.
            if (finalTopProductsList.size < 5) {
                // Pad with actual product data inside the organization if sales are limited
                val allOrgProducts = masterDataRepository?.observeProducts(orgId)?.firstOrNull() ?: emptyList()
                val existingNames = finalTopProductsList.map { it.name }.toSet()
                val filteredLocalProducts = allOrgProducts.filter { it.name !in existingNames }
                
                // Rank is read before each add, so the padded rows continue the numbering after
                // the sold ones.
                filteredLocalProducts.take(5 - finalTopProductsList.size).forEach { prod ->
                    finalTopProductsList.add(
                        TopProductReportItem(
                            rank = finalTopProductsList.size + 1,
                            name = prod.name,
                            qtyText = "0 pcs",
                            revenueText = formatAmount(prod.sellingPrice.toBigDecimal())
                        )
                    )
                }
            }

            // Build sales graph over the last 7 days
            val dateFormat = SimpleDateFormat("d MMM", Locale.US)
            val isoFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            
            val graphList = mutableListOf<SalesGraphPoint>()
            // Runs from six days ago up to today, so the points read from oldest to newest, one
            // point per day.
            for (i in 6 downTo 0) {
                val cal = Calendar.getInstance()
                cal.add(Calendar.DAY_OF_YEAR, -i)
                val label = dateFormat.format(cal.time)
                // A sale matches a day when completedAt starts with this yyyy-MM-dd text; a sale
                // with no completedAt never matches.
                val lookupDate = isoFormat.format(cal.time)
                
                // Compute actual sales for this date from recent sales records
                val dailySales = recentSales.filter { sale -> sale.completedAt?.startsWith(lookupDate) == true }
                val dailySaleAmt = dailySales.fold(BigDecimal.ZERO) { acc, s -> acc.add(s.totalAmount) }
                
                // Values are in thousands, so 2,500 becomes 2.5; if today matched no sales but the
                // selected total is positive, today's point shows that total in thousands, with a
                // floor of 0.5.
                val displayVal = if (dailySaleAmt > BigDecimal.ZERO) {
                    dailySaleAmt.toDouble() / 1000.0 // Show in K-amounts
                } else if (i == 0 && finalTotalSales > BigDecimal.ZERO) {
                    (finalTotalSales.toDouble() / 1000.0).toFloat().coerceAtLeast(0.5f)
                } else {
                    0.0f
                }
                graphList.add(SalesGraphPoint(label, displayVal.toFloat()))
            }

            // Generate breakdown list matching actual collection amounts
            val paymentBreakdown = listOf(
                PaymentMethodBreakdown("\u09a8\u0997\u09a6 (Cash)", cashPct, 0xFFEA580C),
                PaymentMethodBreakdown("\u09ac\u0995\u09c7\u09df\u09be (Credit)", creditPct, 0xFFFED7AA),
                PaymentMethodBreakdown("\u09ac\u09bf\u0995\u09be\u09b6 (bKash)", 0, 0xFFD946EF),
                PaymentMethodBreakdown("\u0995\u09be\u09b0\u09cd\u09a1 (Card)", 0, 0xFF3B82F6),
                PaymentMethodBreakdown("\u09ac\u09cd\u09af\u09be\u0982\u0995 (Bank)", 0, 0xFF10B981)
            ).filter { it.percent > 0 || it.name.startsWith("\u09a8\u0997\u09a6") || it.name.startsWith("\u09ac\u0995\u09c7\u09df\u09be") }

            // Update state
            _uiState.update {
                // Only cash and credit carry percentages, because the other three entries are
                // fixed at 0 and the filter keeps an entry only above 0 or with the cash or credit
                // name prefix. This update also ends loading and clears the error even when both
                // fetches failed.
                it.copy(
                    isLoading = false,
                    summary = serverSummary,
                    totalSalesFormatted = formatAmount(finalTotalSales),
                    totalItemsSold = "$totalItemsQty pcs",
                    totalProfitFormatted = formatAmount(profitAmount),
                    estimatedInventoryFormatted = formatAmount(finalInventory),
                    totalReceivablesFormatted = formatAmount(finalReceivables),
                    totalCollectionsFormatted = formatAmount(finalCollections),
                    discountFormatted = formatAmount(localDiscount),
                    netSalesFormatted = formatAmount(netSales),
                    profitMarginPercent = marginPercent,
                    graphPoints = graphList,
                    topProducts = finalTopProductsList,
                    paymentMethods = paymentBreakdown,
                    cashSalesPercent = cashPct,
                    creditSalesPercent = creditPct,
                    errorMessage = null
                )
            }
        }
    }

    /**
     * Any preset string other than the three matched ones falls back to 7 days back.
     */
    fun selectPreset(preset: String) {
        val days = when (preset) {
            "\u0986\u099c" -> 0
            "\u09e9\u09e6 \u09a6\u09bf\u09a8" -> 30
            "\u098f\u0987 \u09ae\u09be\u09b8" -> 31
            else -> 7
        }
        
        val calendar = Calendar.getInstance()
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val today = dateFormat.format(calendar.time)
        // Zero days makes start and end both today; otherwise the start is that many days before
        // today, while the text comes from computeDateRangeText with the same count.
        val startDate = if (days == 0) {
            today
        } else {
            calendar.add(Calendar.DAY_OF_YEAR, -days)
            dateFormat.format(calendar.time)
        }

        // The filter has to be in the state before loadReport runs, because loadReport reads it
        // back from uiState.
        _uiState.update { 
            it.copy(
                selectedPreset = preset,
                dateRangeText = computeDateRangeText(days),
                startDate = startDate,
                endDate = today
            ) 
        }
        // Fetch values for this filter
        loadReport()
    }

    /**
     * Only records the chosen tab; no data is reloaded.
     */
    fun selectSubTab(tab: String) {
        _uiState.update { it.copy(selectedSubTab = tab) }
    }

    /**
     * A null branch removes the branch filter: selectedBranchId becomes null and the name shows
     * "All Branches" before the reload.
     */
    fun onBranchSelected(branch: com.evrabex.app.domain.model.Branch?) {
        _uiState.update { 
            it.copy(
                selectedBranchId = branch?.id,
                selectedBranchName = branch?.name ?: "All Branches"
            ) 
        }
        loadReport()
    }

    class Factory(
        private val financeRepository: FinanceRepository,
        private val salesRepository: SalesRepository,
        private val secureStorage: SecureStorage,
        private val masterDataRepository: MasterDataRepository? = null,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Ignores modelClass and always builds a ReportViewModel, so the unchecked cast holds
            // only when that class is requested.
            return ReportViewModel(financeRepository, salesRepository, secureStorage, masterDataRepository) as T
        }
    }
}
