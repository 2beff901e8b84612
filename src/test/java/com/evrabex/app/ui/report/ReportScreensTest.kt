/*
 * Checks the financial reports screen and the dashboard report against one sale, purchase and
 * expense recorded through the repositories. The helpers create a new supplier or expense category
 * on each call. The financial test switches period presets and tabs and waits for each figure,
 * which shows which stored records each period counts. The dashboard test reads the view model's
 * formatted KPIs, then changes the preset, the branch and the detail tab. until and waitText poll,
 * so each step waits for the reload it triggers.
 */
package com.evrabex.app.ui.report

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.evrabex.app.domain.model.Organization
import com.evrabex.app.domain.model.Product
import com.evrabex.app.domain.model.PurchaseItemLine
import com.evrabex.app.ui.ledger.AccountingTestBase
import java.math.BigDecimal
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class ReportScreensTest : AccountingTestBase() {
    /**
     * Buys qty units at cost into the default branch from a newly created supplier; both values
     * are decimal strings.
     */
    private fun purchase(org: Organization, product: Product, qty: String, cost: String) = runBlocking {
        val finance = container.financeRepository
        val supplier = finance.createSupplier(org.id, "Rahim Traders", null, null, null, null, BigDecimal.ZERO, null).getOrThrow()
        finance.createPurchase(org.id, defaultBranchId(org), supplier.id, listOf(PurchaseItemLine(product.id, product.name, BigDecimal(qty), BigDecimal(cost))),
            note = "lot", idempotencyKey = UUID.randomUUID().toString()).getOrThrow()
    }

    /**
     * Creates an expense category linked to one ledger account and a cash expense paid from
     * another, both found by code through account; date is the stored expense date.
     */
    private fun expense(org: Organization, amount: String, date: String) = runBlocking {
        val category = container.operationsRepository.createExpenseCategory(org.id, "Shop Rent", "RENT", null, account(org, "6100").id).getOrThrow()
        container.financeRepository.createExpense(org.id, defaultBranchId(org), category.id, BigDecimal(amount), "CASH",
            account(org, "1000").id, null, null, date, UUID.randomUUID().toString()).getOrThrow()
    }

    /**
     * J44: every tab shows its report; the period presets pick which stored records count (an
     * expense dated 2024 is outside "this month" and inside "all time").
     */
    @Test
    fun financialReportTabsAndPeriods() {
        val org = newOrg()
        val rice = product(org, "Rice", price = 100.0, stock = 10.0)
        dueSale(org, customer(org, "Karim"), rice, 2)
        // 5 bought at 30 gives the 150 purchase total.
        purchase(org, rice, "5", "30")
        expense(org, "40", "2024-01-15")
        val vm = viewModel<FinancialReportsViewModel>(FinancialReportsViewModel.Factory(container.operationsRepository, container.secureStorage))
        rule.setContent { FinancialReportsScreen(viewModel = vm, onNavigateBack = {}) }

        // 2 sold at 100 gives 200 in sales.
        waitText("৳ 200.00")
        // compareTo ignores BigDecimal scale, so 100 and 100.00 both pass.
        assertEquals(0, vm.uiState.value.profitLoss!!.netProfit.compareTo(BigDecimal("100")))
        snap("financial-reports")
        rule.onNodeWithText(ReportPeriod.ALL_TIME.label).performScrollTo().performClick()
        // Now that the 40 expense falls inside the period, the 100 profit drops to 60.
        waitText("৳ 60.00")

        rule.onNodeWithText(FinancialReportTab.PRODUCT_PROFIT.label).performScrollTo().performClick()
        // The product profit row shows 2 units sold for 200.
        waitText("2.0 টি • বিক্রি ৳ 200.00")
        rule.onNodeWithText(FinancialReportTab.PURCHASES.label).performScrollTo().performClick()
        waitText("Rahim Traders")
        waitText("৳ 150.00")
        rule.onNodeWithText(FinancialReportTab.EXPENSES.label).performScrollTo().performClick()
        waitText("Shop Rent")
        waitText("৳ 40.00")
        rule.onNodeWithText(ReportPeriod.THIS_MONTH.label).performScrollTo().performClick()
        // Waits for the this-month reload to finish with no expenses counted before looking for
        // the zero amount.
        until { vm.uiState.value.expenses?.count == 0 && !vm.uiState.value.isLoading }
        waitText("৳ 0.00")

        rule.onNodeWithText(FinancialReportTab.INVENTORY.label).performScrollTo().performClick()
        // Stock on hand: 10 at start, plus 5 bought, less 2 sold, is 13.
        waitText("13")
        // The inventory tab shows no period presets.
        assertEquals(true, hasNoText(ReportPeriod.ALL_TIME.label))
    }

    /** J45: KPIs, graph, top products and customers, payment split, presets, branch and the sales detail list. */
    @Test
    fun dashboardReport() {
        val org = newOrg()
        runBlocking {
            // Oil has a minimum of 5 and is stocked to 10, so it sits above its minimum.
            val oil = container.masterDataRepository.createProduct(org.id, "Oil", sellingPrice = 50.0, minStock = 5).getOrThrow()
            container.masterDataRepository.stockIn(org.id, oil.id, defaultBranchId(org), 10.0, "opening").getOrThrow()
        }
        val rice = product(org, "Rice", price = 100.0, stock = 10.0)
        dueSale(org, customer(org, "Karim"), rice, 2)
        val vm = viewModel<ReportViewModel>(ReportViewModel.Factory(container.financeRepository, container.salesRepository, container.secureStorage, container.masterDataRepository))
        rule.setContent {
            DashboardReportScreen(
                viewModel = vm, financeApi = container.financeApiService, secureStorage = container.secureStorage,
                onBack = {}, onNavigateToSales = {}, onNavigateToProducts = {}, onNavigateToCustomers = {},
                onNavigateToExpenses = {}, onNavigateToInventory = {}, onNotificationsClick = {}, onTabSelected = {},
            )
        }
        // Waits for the formatted sales total of 2 × 100.
        until { vm.uiState.value.totalSalesFormatted == "৳ ২০০" }
        assertEquals("৳ ২০০" to "৳ ০", vm.uiState.value.totalReceivablesFormatted to vm.uiState.value.totalCollectionsFormatted)
        // The only sale is a due sale, so receivables equal sales, nothing is collected, and the
        // split is 0% cash and 100% credit.
        assertEquals(0 to 100, vm.uiState.value.cashSalesPercent to vm.uiState.value.creditSalesPercent)
        assertEquals("২৮%", vm.uiState.value.profitMarginPercent)
        // Oil holds 10 against a minimum of 5, so no product is low.
        until { vm.uiState.value.realProducts.size == 2 }
        assertEquals(0 to 100, vm.uiState.value.lowStockCount to vm.uiState.value.inStockPercent)
        waitText("মোট বিক্রি")
        waitText("কাস্টমার: Karim")
        waitText("পণ্য: Rice x2")
        snap("dashboard-report")

        // This preset chip selects a single day, so the start and end dates come out equal.
        rule.onNodeWithText("\u0986\u099c").performClick()
        until { vm.uiState.value.startDate != null && !vm.uiState.value.isLoading }
        assertEquals(vm.uiState.value.startDate, vm.uiState.value.endDate)
        rule.onNodeWithText("Main Branch").performClick()
        // Choosing all branches in the branch picker makes the screen show All Branches.
        rule.onNodeWithText("সকল ব্রাঞ্চ").performClick()
        waitText("All Branches")

        // The detail tabs are triggered through their semantics click action; the product tab
        // lists 2 sold and the customer tab lists the buyer.
        rule.onNodeWithText("পণ্য").performSemanticsAction(SemanticsActions.OnClick)
        waitText("Rice")
        waitText("2 pcs")
        rule.onNodeWithText("গ্রাহক").performSemanticsAction(SemanticsActions.OnClick)
        waitText("Karim")
    }
}
