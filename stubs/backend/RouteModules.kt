// Backend stand-in for tests and local runs: the route modules the server registers. The core ones
// (auth, organizations, catalogue, stock, sales, sync, notifications, app update, plans):
package backend

val CORE_MODULES: List<RouteModule> = listOf(
    AuthRoutes, OrgRoutes, CatalogueRoutes, StockRoutes, SalesRoutes, SyncRoutes, NotificationRoutes,
)

// The finance ones (suppliers, purchases, payments, expenses, accounting, loans, reports, subscription).
val FINANCE_MODULES: List<RouteModule> = listOf(
    SupplierRoutes, PurchaseRoutes, PaymentRoutes, ExpenseRoutes, AccountingRoutes, LoanRoutes, ReportRoutes, SubscriptionRoutes,
)
