/*
 * Drives the home dashboard: it mirrors the signed-in user and active organization into one state
 * flow and loads the period's figures on demand. Each refresh starts three requests at once: the
 * dashboard report for the chosen period, the report for the same-length period just before it,
 * and the first five sales. It then merges them into the state in a single update. A failed
 * current report sets errorMessage and leaves the old stat fields as they were. A failed previous
 * report gives every trend 0%, and failed sales give empty lists.
 */
package com.evrabex.app.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.evrabex.app.domain.model.DashboardSummary
import com.evrabex.app.domain.model.SaleRecord
import com.evrabex.app.domain.repository.AuthRepository
import com.evrabex.app.domain.repository.FinanceRepository
import com.evrabex.app.domain.repository.SalesRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate

/**
 * Home dashboard: the signed-in user and active organization, the dashboard report's totals for
 * the chosen period (with the change against the period before), and the latest sales.
 */
class HomeViewModel(
    private val authRepository: AuthRepository,
    private val salesRepository: SalesRepository,
    private val financeRepository: FinanceRepository,
) : ViewModel() {

    /**
     * Every write goes through update, so the two collectors and a refresh can change different
     * fields without overwriting each other.
     */
    private val _uiState = MutableStateFlow(HomeUiState())
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()

    /**
     * Only the newest refresh may finish; cancelling the older one stops a slow earlier period
     * from landing after a newer filter.
     */
    private var refreshJob: Job? = null

    init {
        viewModelScope.launch {
            authRepository.sessionState.collect { session -> _uiState.update { it.copy(user = session?.user) } }
        }
        viewModelScope.launch {
            authRepository.activeOrganizationState.collect { org -> _uiState.update { it.copy(activeOrganization = org) } }
        }
        // Reads the organization's current value, so if none is set yet this first call loads
        // nothing; the organization collector above does not call refresh again.
        refresh()
    }

    /**
     * Reloads the stats and recent sales for the selected period. Without an active organization
     * nothing is requested.
     */
    fun refresh() {
        val orgId = authRepository.activeOrganizationState.value?.id ?: return
        // The period comes from the state as it is now, which is why onDateFilterSelected stores
        // the filter before calling refresh.
        val (start, end) = periodOf(_uiState.value.selectedDateFilter, LocalDate.now())
        // The period before has the same length and ends the day before this one starts.
        val days = end.toEpochDay() - start.toEpochDay() + 1
        // Example: the month so far on day 10 gives start day 1, end day 10 and days = 10, so the
        // earlier period is the ten days ending on the last day of the month before.
        val prevStart = start.minusDays(days)
        val prevEnd = start.minusDays(1)
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            // The three requests run at the same time; awaiting them one after another below only
            // orders how the results are read.
            val current = async { financeRepository.getDashboardReport(orgId, start.toString(), end.toString()) }
            val previous = async { financeRepository.getDashboardReport(orgId, prevStart.toString(), prevEnd.toString()) }
            val sales = async { salesRepository.getSales(orgId, page = 1, limit = 5) }

            val summary = current.await()
            // A failed earlier report becomes null, which trend turns into 0% rather than an
            // error.
            val before = previous.await().getOrNull()
            val recent = sales.await().getOrNull().orEmpty()
            // The lambda reads the latest state, so a user or organization change that arrived
            // during the requests is kept.
            _uiState.update { state ->
                val withSales = state.copy(
                    isLoading = false,
                    recentSales = recent.map { it.toRecentSaleItem() },
                    recentActivities = recent.map { it.toActivityItem() },
                    errorMessage = summary.exceptionOrNull()?.let { e -> e.localizedMessage ?: "ড্যাশবোর্ডের তথ্য লোড করা যায়নি" },
                )
                // When the current report failed, the stat and trend fields keep the values of the
                // last successful load.
                summary.getOrNull()?.let { s -> withSales.withStats(s, before) } ?: withSales
            }
        }
    }

    fun onDateFilterSelected(filter: String) {
        _uiState.update { it.copy(selectedDateFilter = filter) }
        refresh()
    }

    fun onTabSelected(tab: HomeTab) = _uiState.update { it.copy(currentTab = tab) }

    fun onSubViewChanged(subView: HomeSubView) = _uiState.update { it.copy(subView = subView) }

    fun onSearchQueryChanged(query: String) = _uiState.update { it.copy(searchQuery = query) }

    fun dismissTips() = _uiState.update { it.copy(isTipsDismissed = true) }

    /**
     * Ends the session on the server and locally; isLoggedOut is set whatever the server answered,
     * since the repository clears the local session either way.
     */
    fun logout() {
        // isLoggedOut is set once authRepository.logout returns; if that call throws, the
        // coroutine ends and isLoading stays true.
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true) }
            authRepository.logout()
            _uiState.update { it.copy(isLoading = false, isLoggedOut = true) }
        }
    }

    /**
     * Each amount is shown in whole taka, and each trend compares it with the same field of the
     * earlier report when that report is present.
     */
    private fun HomeUiState.withStats(s: DashboardSummary, before: DashboardSummary?) = copy(
        periodSales = taka(s.totalSales),
        salesTrend = trend(s.totalSales, before?.totalSales),
        periodExpense = taka(s.totalExpenses),
        expenseTrend = trend(s.totalExpenses, before?.totalExpenses),
        totalProfit = taka(s.totalProfit),
        profitTrend = trend(s.totalProfit, before?.totalProfit),
        outstandingDues = taka(s.totalReceivables),
    )

    /**
     * A sale with no customer id counts as walk-in, and a missing name shows the general-buyer
     * label.
     */
    private fun SaleRecord.toRecentSaleItem() = RecentSaleItem(
        title = customerName ?: "সাধারণ ক্রেতা",
        itemsCountText = "${items.size}টি পণ্য",
        amountText = taka(totalAmount),
        timeText = completedAt?.let(::timeOf).orEmpty(),
        isWalkIn = customerId == null,
    )

    /**
     * The title uses the invoice number when there is one and otherwise the sale number.
     */
    private fun SaleRecord.toActivityItem() = ActivityItem(
        title = "বিক্রি ${invoiceNumber ?: saleNumber}",
        subtitle = customerName ?: "সাধারণ ক্রেতা",
        amountText = taka(totalAmount),
        timeText = completedAt?.let(::timeOf).orEmpty(),
        type = ActivityType.SALE,
    )

    class Factory(
        private val authRepository: AuthRepository,
        private val salesRepository: SalesRepository,
        private val financeRepository: FinanceRepository,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // modelClass is never checked, so this factory returns a HomeViewModel whatever class
            // is asked for.
            return HomeViewModel(authRepository, salesRepository, financeRepository) as T
        }
    }

    companion object {
        /** The date filters Home offers, in the order shown; the first is HomeUiState's default. */
        val DATE_FILTERS = listOf("আজ", "এই সপ্তাহ", "এই মাস")

        /** "আজ" is today alone, "এই সপ্তাহ" the last seven days, "এই মাস" the month so far. */
        fun periodOf(filter: String, today: LocalDate): Pair<LocalDate, LocalDate> = when (filter) {
            "এই সপ্তাহ" -> today.minusDays(6) to today
            "এই মাস" -> today.withDayOfMonth(1) to today
            else -> today to today
        }

        /**
         * Rounds half up to whole units: 1234.5 gives "৳ 1235" and -2.5 gives "৳ -3".
         */
        private fun taka(amount: BigDecimal) = "৳ ${amount.setScale(0, RoundingMode.HALF_UP).toPlainString()}"

        /** Change against the period before, in whole percent; no earlier amount gives 0%. */
        private fun trend(current: BigDecimal, previous: BigDecimal?): String {
            if (previous == null || previous.signum() == 0) return "০%"
            // Dividing by the absolute earlier amount makes the sign follow the direction of
            // change. 100 to 150 gives 50 × 100 / 100 = +50%, and -200 to -100 gives 100 × 100 /
            // 200 = +50%.
            val pct = current.subtract(previous).multiply(BigDecimal(100)).divide(previous.abs(), 0, RoundingMode.HALF_UP)
            // Only positive values get a plus; negative ones already carry their minus, and a
            // computed zero shows as 0%.
            return (if (pct.signum() > 0) "+" else "") + pct.toPlainString() + "%"
        }

        /** "2026-01-05T14:30:00Z" shows as "2026-01-05 14:30". */
        private fun timeOf(iso: String) = iso.replace('T', ' ').take(16)
    }
}
