// Backend stand-in for tests and local runs: the route modules of issue 4 (auth, organizations,
// catalogue, stock, sales, sync, notifications, app update, plans).
package backend

val CORE_MODULES: List<RouteModule> = listOf(
    AuthRoutes, OrgRoutes, CatalogueRoutes, StockRoutes, SalesRoutes, SyncRoutes, NotificationRoutes,
)
