/*
 * Screen state for financial reports: selected tab and period, loading flag, last error text and
 * one nullable result per report.
 */
package com.evrabex.app.ui.report

import com.evrabex.app.domain.model.ExpensesReport
import com.evrabex.app.domain.model.InventoryReport
import com.evrabex.app.domain.model.ProductProfitabilityReport
import com.evrabex.app.domain.model.ProfitLossReport
import com.evrabex.app.domain.model.PurchasesReport

/**
 * Report slots start null and keep their last result when another tab is loaded.
 */
data class FinancialReportsUiState(
    val tab: FinancialReportTab = FinancialReportTab.PROFIT_LOSS,
    val period: ReportPeriod = ReportPeriod.THIS_MONTH,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val profitLoss: ProfitLossReport? = null,
    val productProfit: ProductProfitabilityReport? = null,
    val purchases: PurchasesReport? = null,
    val expenses: ExpensesReport? = null,
    val inventory: InventoryReport? = null,
)
