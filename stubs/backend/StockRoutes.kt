// Backend stand-in for tests and local runs: inventory per branch, movements, stock-in, adjust,
// stock-out and transfer (scoped by the x-organization-id header).
package backend

import kotlinx.serialization.json.JsonObject

object StockRoutes : RouteModule {

    fun movementJson(store: Store, db: Db, m: Movement): JsonObject {
        val p = store.products.firstOrNull { it.id == m.productId }
        val b = store.branches.firstOrNull { it.id == m.branchId }
        val u = m.userId?.let { db.users[it] }
        return obj(
            "id" to m.id, "organizationId" to store.id, "productId" to m.productId, "branchId" to m.branchId,
            "quantity" to m.quantity, "balanceAfter" to m.balanceAfter, "movementType" to m.movementType,
            "unitCost" to m.unitCost, "reason" to m.note, "note" to m.note,
            "referenceType" to m.referenceType, "referenceId" to m.referenceId, "createdAt" to m.createdAt,
            "product" to p?.let { mapOf("id" to it.id, "name" to it.name, "sku" to it.sku) },
            "branch" to b?.let { mapOf("id" to it.id, "name" to it.name, "code" to it.code) },
            "user" to u?.let { mapOf("id" to it.id, "name" to it.name, "email" to it.email) },
        )
    }

    fun inventoryJson(store: Store, p: Product, b: Branch) = obj(
        "id" to "${p.id}:${b.id}", "organizationId" to store.id, "productId" to p.id, "branchId" to b.id,
        "quantity" to (p.stock[b.id] ?: 0.0), "minQuantity" to p.reorderLevel,
        "product" to CatalogueRoutes.productJson(store, p, b.id),
        "branch" to mapOf("id" to b.id, "name" to b.name, "code" to b.code),
    )

    private fun activeBranch(store: Store, id: String?): Branch {
        val b = store.branch(id ?: bad("branchId is required"))
        if (b.status != "ACTIVE") bad("Branch ${b.name} is archived")
        return b
    }

    private fun activeProduct(store: Store, id: String?): Product {
        val p = store.product(id ?: bad("productId is required"))
        if (p.status != "ACTIVE") bad("Product ${p.name} is not active")
        return p
    }

    private fun positive(q: Double?): Double {
        if (q == null || q.isNaN() || q <= 0) bad("quantity must be a positive number")
        return q
    }

    /** Posts the value of a stock change at cost: gains against capital (stock-in) or adjustments. */
    private fun postStockValue(store: Store, p: Product, change: Double, against: String, what: String, refId: String, branchId: String, userId: String?) {
        val value = round2(Math.abs(change) * p.costPrice)
        if (value == 0.0) return
        val lines = if (change > 0) listOf(Triple(Acc.INVENTORY, value, 0.0), Triple(against, 0.0, value))
        else listOf(Triple(against, value, 0.0), Triple(Acc.INVENTORY, 0.0, value))
        store.postJournal("$what: ${p.name}", lines, "STOCK_ADJUSTMENT", refId, branchId, userId)
    }

    /** Notifies the members when a product's stock in a branch falls to or below its minimum. */
    fun checkLowStock(db: Db, store: Store, p: Product, branchId: String) {
        val qty = p.stock[branchId] ?: 0.0
        val branchName = store.branches.firstOrNull { it.id == branchId }?.name ?: ""
        when {
            qty <= 0 -> db.notify(store, "OUT_OF_STOCK", "Out of stock", "${p.name} is out of stock at $branchName", "PRODUCT", p.id)
            p.reorderLevel > 0 && qty <= p.reorderLevel ->
                db.notify(store, "LOW_STOCK", "Low stock", "${p.name} is low at $branchName: ${fmt(qty)} ${p.unit ?: "pcs"} left (minimum ${fmt(p.reorderLevel)})", "PRODUCT", p.id)
        }
    }

    fun fmt(d: Double): String = if (d == Math.floor(d)) d.toLong().toString() else round2(d).toString()

    /** Sets or changes a product's stock in a branch (sync's INVENTORY_ADJUSTMENT uses this too). */
    fun adjust(req: Req, store: Store, b: JsonObject): Movement {
        val p = activeProduct(store, b.str("productId"))
        val branch = activeBranch(store, b.str("branchId"))
        val current = p.stock[branch.id] ?: 0.0
        val change = b.num("newQuantity")?.let {
            if (it < 0) bad("newQuantity must not be negative")
            it - current
        } ?: b.num("quantityDelta") ?: b.num("quantity") ?: bad("newQuantity is required")
        if (current + change < 0) bad("Stock cannot go below zero (available ${fmt(current)})")
        if (change == 0.0) bad("The new quantity equals the current stock")
        val note = b.str("note") ?: b.str("reason")
        val m = store.moveStock(p, branch.id, change, "ADJUSTMENT", req.user.id, note = note)
        postStockValue(store, p, change, Acc.INVENTORY_LOSS, "Stock adjustment", m.id, branch.id, req.user.id)
        if (change < 0) checkLowStock(req.db, store, p, branch.id)
        return m
    }

    override fun register(r: Router) {
        r.get("inventory") { req ->
            val store = req.org()
            val page = req.qInt("page", 1); val limit = req.qInt("limit", 50)
            val search = req.q("search")?.trim()
            val products = store.products.filter { p ->
                p.status == "ACTIVE" && (search.isNullOrEmpty() || listOf(p.name, p.sku, p.barcode).any { it?.contains(search, true) == true })
            }.sortedBy { it.name.lowercase() }
            val rows = if (req.q("branchId") != null) {
                val b = store.branch(req.q("branchId"))
                products.map { it to b }
            } else {
                val branches = store.branches.filter { it.status == "ACTIVE" }
                products.flatMap { p ->
                    val held = branches.filter { p.stock.containsKey(it.id) }
                    (held.ifEmpty { listOf(store.defaultBranch()) }).map { p to it }
                }
            }
            paged(rows, page, limit) { (p, b) -> inventoryJson(store, p, b) }
        }

        r.get("inventory/movements") { req ->
            val store = req.org()
            val page = req.qInt("page", 1); val limit = req.qInt("limit", 50)
            val list = store.movements.filter { m ->
                (req.q("branchId")?.let { m.branchId == it } ?: true) &&
                    (req.q("productId")?.let { m.productId == it } ?: true) &&
                    (req.q("movementType")?.let { m.movementType.equals(it, true) } ?: true)
            }.reversed()
            paged(list, page, limit) { movementJson(store, req.db, it) }
        }

        r.post("inventory/stock-in") { req ->
            val store = req.org()
            Reply(201, store.once("stock-in", req.strOrNull("idempotencyKey")) {
                val p = activeProduct(store, req.strOrNull("productId"))
                val branch = activeBranch(store, req.strOrNull("branchId"))
                val qty = positive(req.numOrNull("quantity"))
                val cost = req.numOrNull("unitCost")?.also { if (it < 0) bad("unitCost must not be negative") }
                val m = store.moveStock(p, branch.id, qty, "STOCK_IN", req.user.id, note = req.strOrNull("note"), unitCost = cost)
                val value = round2(qty * (cost ?: p.costPrice))
                if (value > 0) store.postJournal("Stock in: ${p.name}", listOf(Triple(Acc.INVENTORY, value, 0.0), Triple(Acc.CAPITAL, 0.0, value)), "STOCK_ADJUSTMENT", m.id, branch.id, req.user.id)
                ok(movementJson(store, req.db, m), "Stock added")
            })
        }

        r.post("inventory/adjust") { req ->
            val store = req.org()
            Reply(201, store.once("adjust", req.strOrNull("idempotencyKey")) {
                ok(movementJson(store, req.db, adjust(req, store, req.body)), "Stock adjusted")
            })
        }

        r.post("inventory/stock-out") { req ->
            val store = req.org()
            Reply(201, store.once("stock-out", req.strOrNull("idempotencyKey")) {
                val p = activeProduct(store, req.strOrNull("productId"))
                val branch = activeBranch(store, req.strOrNull("branchId"))
                val qty = positive(req.numOrNull("quantity"))
                val available = p.stock[branch.id] ?: 0.0
                if (qty > available) bad("Insufficient stock for ${p.name} (available ${fmt(available)})")
                val m = store.moveStock(p, branch.id, -qty, "STOCK_OUT", req.user.id, note = req.strOrNull("note"))
                postStockValue(store, p, -qty, Acc.INVENTORY_LOSS, "Stock out", m.id, branch.id, req.user.id)
                checkLowStock(req.db, store, p, branch.id)
                ok(movementJson(store, req.db, m), "Stock removed")
            })
        }

        r.post("inventory/transfer") { req ->
            val store = req.org()
            Reply(201, store.once("transfer", req.strOrNull("idempotencyKey")) {
                val from = activeBranch(store, req.strOrNull("fromBranchId"))
                val to = activeBranch(store, req.strOrNull("toBranchId"))
                if (from.id == to.id) bad("Source and destination branches must differ")
                val items = req.arr("items")
                if (items.isEmpty()) bad("items must not be empty")
                // Check every line before moving anything.
                val lines = items.map { activeProduct(store, it.str("productId")) to positive(it.num("quantity")) }
                lines.groupBy { it.first }.forEach { (p, ls) ->
                    val need = ls.sumOf { it.second }
                    val available = p.stock[from.id] ?: 0.0
                    if (need > available) bad("Insufficient stock for ${p.name} at ${from.name} (available ${fmt(available)})")
                }
                val transferId = store.newId()
                val number = "TR-%05d".format(store.next("transfer"))
                val note = req.strOrNull("note")
                for ((p, q) in lines) {
                    store.moveStock(p, from.id, -q, "TRANSFER_OUT", req.user.id, "TRANSFER", transferId, note)
                    store.moveStock(p, to.id, q, "TRANSFER_IN", req.user.id, "TRANSFER", transferId, note)
                    checkLowStock(req.db, store, p, from.id)
                }
                ok(obj(
                    "transferId" to transferId, "transferNumber" to number, "fromBranchId" to from.id, "toBranchId" to to.id,
                    "items" to lines.map { (p, q) -> mapOf("productId" to p.id, "quantity" to q) }, "note" to note,
                    "createdAt" to nowIso(),
                ), "Stock transferred")
            })
        }
    }
}
