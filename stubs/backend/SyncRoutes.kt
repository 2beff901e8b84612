// Backend stand-in for tests and local runs: sync upload (each queued operation applied with the same
// rules as the direct call, answered per operation) and download (what changed since the cursor).
package backend

import kotlinx.serialization.json.JsonObject

object SyncRoutes : RouteModule {

    private fun result(op: JsonObject, status: String, serverId: String?, message: String?) = obj(
        "operationId" to op.str("operationId"), "status" to status, "entityType" to op.str("entityType"),
        "clientId" to op.str("clientId"), "serverId" to serverId, "message" to message,
        "conflictDetails" to (if (status == "CONFLICT") mapOf("reason" to message) else null),
    )

    /** Applies one operation; answers the server id of the record it touched. */
    private fun apply(req: Req, store: Store, op: JsonObject): String? {
        val type = op.str("entityType")?.uppercase() ?: bad("entityType is required")
        val action = op.str("action")?.uppercase() ?: bad("action is required")
        val data = op.obj("data") ?: op.obj("payload") ?: bad("data is required")
        val clientId = op.str("clientId")
        val mapKey = clientId?.let { "$type:$it" }
        // A CREATE already applied (same clientId) answers the record it made.
        if (action == "CREATE" && mapKey != null) store.syncClientIds[mapKey]?.let { return it }
        val serverId = op.str("serverId") ?: mapKey?.let { store.syncClientIds[it] }
        fun requireServerId(): String = serverId ?: notFound(type.lowercase().replaceFirstChar { it.uppercase() })
        val id: String? = when (type) {
            "CATEGORY" -> when (action) {
                "CREATE" -> CatalogueRoutes.createCategory(store, data).id
                "UPDATE" -> CatalogueRoutes.updateCategory(store, store.categories.firstOrNull { it.id == requireServerId() } ?: notFound("Category"), data).id
                else -> (store.categories.firstOrNull { it.id == requireServerId() } ?: notFound("Category")).also {
                    it.status = "ARCHIVED"; it.updatedAt = nowIso(); store.touch("CATEGORY", it.id)
                }.id
            }
            "PRODUCT" -> when (action) {
                "CREATE" -> CatalogueRoutes.createProduct(store, data).id
                "UPDATE" -> CatalogueRoutes.updateProduct(store, store.product(requireServerId()), data).id
                else -> CatalogueRoutes.setProductStatus(store, store.product(requireServerId()), "DISCONTINUED").id
            }
            "CUSTOMER" -> when (action) {
                "CREATE" -> CatalogueRoutes.createCustomer(store, data).id
                "UPDATE" -> CatalogueRoutes.updateCustomer(store, store.customer(requireServerId()), data).id
                else -> CatalogueRoutes.archiveCustomer(store, store.customer(requireServerId())).id
            }
            "SALE" -> when (action) {
                "CREATE" -> SalesRoutes.createSale(req, store, data).id
                "DELETE" -> SalesRoutes.cancelSale(req, store, store.sale(requireServerId()), data.str("reason")).id
                else -> bad("A sale cannot be edited")
            }
            "INVENTORY_ADJUSTMENT" -> when (action) {
                "CREATE" -> StockRoutes.adjust(req, store, data).id
                else -> bad("A stock adjustment cannot be changed")
            }
            "PAYMENT" -> when (action) {
                // Payments belong to the other half of the stand-in: go through its own route.
                "CREATE" -> {
                    val answer = req.server.dispatch(req, "POST", "organizations/${store.id}/payments", data)
                    ((answer as? JsonObject)?.obj("data") ?: answer as? JsonObject)?.str("id")
                }
                else -> bad("A payment cannot be changed")
            }
            else -> bad("Unknown entity type $type")
        }
        if (action == "CREATE" && mapKey != null && id != null) store.syncClientIds[mapKey] = id
        return id
    }

    override fun register(r: Router) {
        r.post("organizations/{organizationId}/sync/upload") { req ->
            val store = req.org()
            val ops = req.arr("operations")
            val results = ops.map { op ->
                try {
                    result(op, "SUCCESS", apply(req, store, op), null)
                } catch (e: ApiError) {
                    result(op, if (e.status == 409) "CONFLICT" else "REJECTED", op.str("serverId"), e.message)
                } catch (e: RuntimeException) {
                    result(op, "REJECTED", op.str("serverId"), e.message ?: e.toString())
                }
            }
            fun count(s: String) = results.count { it.str("status") == s }
            ok(obj(
                "batchId" to store.newId(), "processedCount" to results.size, "successCount" to count("SUCCESS"),
                "conflictCount" to count("CONFLICT"), "rejectedCount" to count("REJECTED"), "results" to results,
            ), "Batch processed")
        }

        r.get("organizations/{organizationId}/sync/download") { req ->
            val store = req.org()
            val since = (req.q("since") ?: req.q("cursor"))?.toLongOrNull() ?: 0L
            val limit = req.qInt("limit", 100).coerceIn(1, 1000)
            val changed = store.changes.entries.filter { it.value > since }.sortedBy { it.value }
            val pageItems = changed.take(limit)
            val next = pageItems.lastOrNull()?.value ?: maxOf(since, store.changeSeq)
            fun ids(type: String) = pageItems.map { it.key }.filter { it.startsWith("$type:") }.map { it.substringAfter(':') }.toSet()
            val customers = ids("CUSTOMER"); val categories = ids("CATEGORY"); val products = ids("PRODUCT"); val sales = ids("SALE")
            ok(obj(
                "serverTime" to nowIso(), "nextCursor" to next.toString(), "hasMore" to (changed.size > pageItems.size),
                "customers" to store.customers.filter { it.id in customers }.map { CatalogueRoutes.customerJson(store, it) },
                "categories" to store.categories.filter { it.id in categories }.map { CatalogueRoutes.categoryJson(store, it) },
                "products" to store.products.filter { it.id in products }.map { CatalogueRoutes.productJson(store, it) },
                "sales" to store.sales.filter { it.id in sales }.map { SalesRoutes.saleJson(store, it) },
            ))
        }
    }
}
