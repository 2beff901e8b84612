/*
 * Defines the app's navigation destinations as a closed set of objects, each holding the route
 * pattern the navigation graph matches against. Screens without arguments expose a fixed route.
 * Screens with path or query arguments keep a pattern with placeholders in braces, and offer
 * createRoute to build the concrete route to navigate to. Callers should build routes through
 * createRoute so that values land where the placeholders expect them.
 */
package com.evrabex.app.ui.navigation

import java.net.URLEncoder

/**
 * Because the class is sealed, every destination is one of the objects below, so a when over
 * Screen can be exhaustive.
 */
sealed class Screen(val route: String) {
    data object Splash : Screen("splash")
    data object Login : Screen("login")
    data object OrganizationSelect : Screen("organization_select")
    data object Home : Screen("home")
    data object Pos : Screen("pos")
    data object Inventory : Screen("inventory")
    data object Reports : Screen("reports")
    data object Purchases : Screen("purchases")
    data object Subscription : Screen("subscription")
    data object Team : Screen("team")
    data object Customers : Screen("customers")
    data object Suppliers : Screen("suppliers")
    data object Notifications : Screen("notifications")
    data object Branches : Screen("branches")

    // Accounting screens
    data object ChartOfAccounts : Screen("chart_of_accounts")
    data object Journal : Screen("journal")
    data object Expenses : Screen("expenses")
    data object ExpenseCategories : Screen("expense_categories")
    data object Loans : Screen("loans")
    data object Capital : Screen("capital")
    data object FinancialReports : Screen("financial_reports")
    data object TrialBalance : Screen("trial_balance")

    data object Sales : Screen("sales")
    data object BarcodeLabels : Screen("barcode_labels")

    data object Categories : Screen("categories")
    data object OrganizationSettings : Screen("organization_settings")
    data object Sync : Screen("sync")


    // Customer ledger; the customer name is URL-encoded into the route
    data object CustomerKhata : Screen("customer_khata/{customerId}/{customerName}") {
        /**
         * URLEncoder applies form encoding, so a name such as "Tea Shop" becomes "Tea+Shop", while
         * the id is inserted unencoded.
         */
        fun createRoute(customerId: String, customerName: String) = 
            "customer_khata/$customerId/${URLEncoder.encode(customerName, "UTF-8")}"
    }
    data object CustomerDetail : Screen("customer_detail/{customerId}/{customerName}") {
        fun createRoute(customerId: String, customerName: String) = 
            "customer_detail/$customerId/${URLEncoder.encode(customerName, "UTF-8")}"
    }
    
    // Supplier ledger
    data object SupplierArchive : Screen("supplier_archive")
    data object SupplierDetail : Screen("supplier_detail/{supplierId}") {
        fun createRoute(supplierId: String) = "supplier_detail/$supplierId"
    }
    
    // Hisaber Khata hub
    data object HisaberKhata : Screen("hisaber_khata")

    // Inventory Archives
    data object ProductArchive : Screen("product_archive")
    data object StockOperations : Screen("stock_operations")

    // Purchase Detail
    data object PurchaseDetail : Screen("purchase_detail/{purchaseId}") {
        /**
         * The purchase id fills the path segment as given, without the encoding applied to
         * customer names.
         */
        fun createRoute(purchaseId: String) = "purchase_detail/$purchaseId"
    }

    // Sale Detail
    data object SaleDetail : Screen("sale_detail/{saleId}") {
        fun createRoute(saleId: String) = "sale_detail/$saleId"
    }

    // Receipt
    data object Receipt : Screen("receipt?saleId={saleId}") {
        /**
         * A null saleId leaves the query off entirely, giving "receipt", while "42" gives
         * "receipt?saleId=42".
         */
        fun createRoute(saleId: String? = null) = if (saleId != null) "receipt?saleId=$saleId" else "receipt"
    }

    // Products with optional barcode query param
    data object Products : Screen("products?barcode={barcode}") {
        fun createRoute(barcode: String? = null): String {
            // Null and blank barcodes are treated alike, so both null and "   " yield a bare
            // "products". Otherwise the barcode is URL-encoded into the query.
            return if (barcode != null && barcode.isNotBlank()) {
                "products?barcode=${URLEncoder.encode(barcode, "UTF-8")}"
            } else {
                "products"
            }
        }
    }

    // Ledger Statement
    data object LedgerStatement : Screen("ledger_statement")
}
