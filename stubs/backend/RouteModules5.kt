// Backend stand-in for tests and local runs: the route modules of issue 5 (suppliers, purchases,
// payments, expenses, accounting, loans, reports, subscription). This file belongs to that part:
// list each of its RouteModule objects here.
package backend

val ISSUE5_MODULES: List<RouteModule> = listOf(
    SupplierRoutes, PurchaseRoutes, PaymentRoutes, ExpenseRoutes, AccountingRoutes, LoanRoutes, ReportRoutes, SubscriptionRoutes,
)
