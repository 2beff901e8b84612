/*
 * Holds an immutable snapshot of the report screen, with raw domain data (summary, branches,
 * products, customers) beside strings already formatted for display, so views can bind text
 * directly. Every field has a default, so a bare constructor call gives an empty, non-loading
 * report with no error. Because every property is val, changing one field means building a new
 * instance, for example with copy().
 */
package com.evrabex.app.ui.report

import com.evrabex.app.domain.model.Branch
import com.evrabex.app.domain.model.Customer
import com.evrabex.app.domain.model.DashboardSummary
import com.evrabex.app.domain.model.Product

/**
 * The default dateRangeText calls computeDateRangeText(7) each time an instance is built without
 * that argument. The default percentage pairs (cash 100 with credit 0, in-stock 100 with low-stock
 * 0) each add up to 100, but nothing here enforces that.
 */
data class ReportUiState(
    val isLoading: Boolean = false,
    val summary: DashboardSummary? = null,
    val branches: List<Branch> = emptyList(),
    val selectedBranchId: String? = null,
    val selectedBranchName: String = "Main Branch",
    val selectedPreset: String = "৭ দিন",
    val dateRangeText: String = computeDateRangeText(7),
    val selectedSubTab: String = "\u09ac\u09bf\u0995\u09cd\u09b0\u09df",
    
    // Formatted values for UI bindings
    val totalSalesFormatted: String = "৳ ০",
    val totalItemsSold: String = "0 pcs",
    val totalProfitFormatted: String = "৳ ০",
    val totalCustomersFormatted: String = "0",
    val totalProductsFormatted: String = "0",
    val totalCategoriesFormatted: String = "0",
    val totalStockPcsFormatted: String = "0 pcs",
    val estimatedInventoryFormatted: String = "৳ ০",
    val totalReceivablesFormatted: String = "৳ ০",
    val totalCollectionsFormatted: String = "৳ ০",
    val discountFormatted: String = "৳ ০",
    val returnFormatted: String = "৳ ০",
    val netSalesFormatted: String = "৳ ০",
    val profitMarginPercent: String = "০%",
    
    val graphPoints: List<SalesGraphPoint> = emptyList(),
    val topProducts: List<TopProductReportItem> = emptyList(),
    val realProducts: List<Product> = emptyList(),
    val realCustomers: List<Customer> = emptyList(),
    val topCustomers: List<CustomerReportItem> = emptyList(),
    val categoryShares: List<CategoryShareItem> = emptyList(),
    val paymentMethods: List<PaymentMethodBreakdown> = emptyList(),
    
    // Percentage splits for sales payment type and stock availability
    val cashSalesPercent: Int = 100,
    val creditSalesPercent: Int = 0,
    val inStockPercent: Int = 100,
    val lowStockPercent: Int = 0,
    val lowStockCount: Int = 0,
    
    val startDate: String? = null,
    val endDate: String? = null,
    val errorMessage: String? = null
)
