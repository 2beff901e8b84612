// Backend stand-in for tests and local runs: purchases (create: raises stock in the branch and the
// supplier's due, with discount, tax and freight; list with filters; detail; cancel: undoes stock and
// due). Each posts its journal entry (inventory against accounts payable).
package backend

import kotlinx.serialization.json.JsonObject

class PurchaseItem(
    val id: String,
    val productId: String,
    val productName: String,
    val quantity: Double,
    val unitCost: Double,
    val discount: Double,
    val tax: Double,
    val lineTotal: Double,
)

class Purchase(
    val id: String,
    val purchaseNumber: String,
    val branchId: String,
    val supplierId: String?,
    var status: String,
    val items: List<PurchaseItem>,
    val subtotal: Double,
    val discount: Double,
    val tax: Double,
    val freight: Double,
    val loading: Double,
    val handling: Double,
    val total: Double,
    var paidAmount: Double,
    val note: String?,
    val idempotencyKey: String?,
    val userId: String?,
    val createdAt: String = nowIso(),
    var updatedAt: String = nowIso(),
) {
    var cancelReason: String? = null
    var cancelledAt: String? = null
    val dueAmount: Double get() = if (status == "CANCELLED") 0.0 else round2((total - paidAmount).coerceAtLeast(0.0))
    val paymentStatus: String get() = when {
        paidAmount <= 0.0 -> "UNPAID"
        paidAmount + 0.005 >= total -> "PAID"
        else -> "PARTIAL"
    }
}

fun Store.purchases(): ArrayList<Purchase> = ext("purchases") { ArrayList<Purchase>() }
fun Store.purchase(id: String): Purchase = purchases().firstOrNull { it.id == id } ?: notFound("Purchase")

object PurchaseRoutes : RouteModule {

    fun purchaseJson(store: Store, p: Purchase): JsonObject {
        val branch = store.branches.firstOrNull { it.id == p.branchId }
        val supplier = p.supplierId?.let { id -> store.suppliers().firstOrNull { it.id == id } }
        return obj(
            "id" to p.id, "organizationId" to store.id, "purchaseNumber" to p.purchaseNumber,
            "branchId" to p.branchId, "supplierId" to p.supplierId, "status" to p.status,
            "subtotal" to p.subtotal, "discount" to p.discount, "tax" to p.tax, "taxAmount" to p.tax,
            "freight" to p.freight, "freightAmount" to p.freight, "loading" to p.loading, "handling" to p.handling,
            "total" to p.total, "totalAmount" to p.total, "paidAmount" to p.paidAmount, "dueAmount" to p.dueAmount,
            "paymentStatus" to p.paymentStatus, "note" to p.note, "idempotencyKey" to p.idempotencyKey,
            "cancelReason" to p.cancelReason, "cancelledAt" to p.cancelledAt,
            "createdBy" to p.userId, "createdAt" to p.createdAt, "updatedAt" to p.updatedAt,
            "branch" to branch?.let { mapOf("id" to it.id, "name" to it.name, "code" to it.code) },
            "supplier" to supplier?.let { mapOf("id" to it.id, "name" to it.name, "phone" to it.phone, "supplierCode" to it.supplierCode) },
            "items" to p.items.map { i ->
                val prod = store.products.firstOrNull { it.id == i.productId }
                mapOf(
                    "id" to i.id, "productId" to i.productId, "quantity" to i.quantity, "unitCost" to i.unitCost,
                    "discount" to i.discount, "tax" to i.tax, "lineTotal" to i.lineTotal,
                    "product" to mapOf("id" to i.productId, "name" to (prod?.name ?: i.productName), "sku" to prod?.sku, "unit" to (prod?.unit ?: "pcs")),
                )
            },
        )
    }

    private fun amount(o: JsonObject, vararg keys: String): Double {
        val v = keys.firstNotNullOfOrNull { o.num(it) } ?: 0.0
        if (v < 0 || v.isNaN()) bad("${keys.first()} must not be negative")
        return v
    }

    fun createPurchase(req: Req, store: Store, b: JsonObject): Purchase {
        val key = b.str("idempotencyKey")?.takeIf { it.isNotBlank() }
        if (key != null) store.purchases().firstOrNull { it.idempotencyKey == key }?.let { return it }
        val branch = store.branch(b.str("branchId")?.takeIf { it.isNotBlank() } ?: bad("branchId is required"))
        if (branch.status != "ACTIVE") bad("Branch ${branch.name} is archived")
        val supplier = b.str("supplierId")?.takeIf { it.isNotBlank() }?.let { store.supplier(it) }
        if (supplier != null && supplier.status != "ACTIVE") bad("Supplier ${supplier.name} is archived")
        val rawItems = req.arr("items", b)
        if (rawItems.isEmpty()) bad("A purchase needs at least one item")
        val items = rawItems.map { o ->
            val p = store.product(o.str("productId") ?: bad("productId is required"))
            if (p.status != "ACTIVE") bad("Product ${p.name} is not active")
            val q = o.num("quantity") ?: o.num("qty") ?: bad("quantity is required")
            if (q <= 0 || q.isNaN()) bad("quantity must be a positive number")
            val cost = o.num("unitCost") ?: o.num("cost") ?: bad("unitCost is required")
            if (cost < 0 || cost.isNaN()) bad("unitCost must not be negative")
            val disc = amount(o, "discount", "discountAmount")
            val tax = amount(o, "tax", "taxAmount")
            if (disc > q * cost) bad("Discount on ${p.name} exceeds its cost")
            PurchaseItem(store.newId(), p.id, p.name, q, round2(cost), round2(disc), round2(tax), round2(q * cost - disc + tax))
        }
        val subtotal = round2(items.sumOf { it.lineTotal })
        val discount = amount(b, "discount", "discountAmount")
        val tax = amount(b, "tax", "taxAmount")
        val freight = amount(b, "freight", "freightAmount")
        val loading = amount(b, "loading")
        val handling = amount(b, "handling")
        if (discount > subtotal) bad("Discount exceeds the subtotal")
        val total = round2(subtotal - discount + tax + freight + loading + handling)
        // Without a supplier the goods are paid for on the spot, in cash.
        val paid = if (supplier == null) total else 0.0
        val pur = Purchase(
            store.newId(), "PUR-%06d".format(store.next("purchase")), branch.id, supplier?.id, "COMPLETED", items,
            subtotal, round2(discount), round2(tax), round2(freight), round2(loading), round2(handling), total, paid,
            b.str("note")?.takeIf { it.isNotBlank() }, key, req.user.id,
        )
        store.purchases() += pur
        // Each unit is landed at its share of the purchase total; product cost becomes the moving average.
        val factor = if (subtotal > 0) total / subtotal else 1.0
        for (i in items) {
            val p = store.product(i.productId)
            val landed = if (i.quantity > 0) i.lineTotal * factor / i.quantity else i.unitCost
            val onHand = p.totalStock()
            p.costPrice = if (onHand > 0) round2((onHand * p.costPrice + i.quantity * landed) / (onHand + i.quantity)) else round2(landed)
            store.moveStock(p, branch.id, i.quantity, "PURCHASE", req.user.id, "PURCHASE", pur.id, pur.purchaseNumber, round2(landed))
        }
        store.postJournal(
            "Purchase ${pur.purchaseNumber}" + (supplier?.let { " from ${it.name}" } ?: ""),
            listOf(
                Triple(Acc.INVENTORY, total, 0.0),
                Triple(if (supplier != null) Acc.PAYABLE else Acc.CASH, 0.0, total),
            ),
            "PURCHASE", pur.id, branch.id, req.user.id,
        )
        return pur
    }

    fun cancelPurchase(req: Req, store: Store, p: Purchase, reason: String?): Purchase {
        if (p.status != "COMPLETED") bad("Only a completed purchase can be cancelled (status ${p.status})")
        p.items.groupBy { it.productId }.forEach { (pid, ls) ->
            val prod = store.product(pid)
            val q = ls.sumOf { it.quantity }
            val onHand = prod.stock[p.branchId] ?: 0.0
            if (q > onHand + 1e-9) fail(409, "Not enough stock of ${prod.name} to cancel the purchase (on hand ${StockRoutes.fmt(onHand)})")
        }
        val factor = if (p.subtotal > 0) p.total / p.subtotal else 1.0
        for (i in p.items) {
            val landed = if (i.quantity > 0) round2(i.lineTotal * factor / i.quantity) else i.unitCost
            // The goods leave at what they came in for; the moving average cost of the rest is restored.
            val prod = store.product(i.productId)
            val onHand = prod.totalStock()
            if (onHand - i.quantity > 1e-9) prod.costPrice = round2(((onHand * prod.costPrice - i.quantity * landed) / (onHand - i.quantity)).coerceAtLeast(0.0))
            store.moveStock(store.product(i.productId), p.branchId, -i.quantity, "PURCHASE_CANCEL", req.user.id, "PURCHASE", p.id, reason, landed)
        }
        // Goods go back: inventory down, the supplier's due down (what was paid stays with the supplier as an advance).
        store.postJournal(
            "Cancelled purchase ${p.purchaseNumber}" + (reason?.let { ": $it" } ?: ""),
            listOf(
                Triple(if (p.supplierId != null) Acc.PAYABLE else Acc.CASH, p.total, 0.0),
                Triple(Acc.INVENTORY, 0.0, p.total),
            ),
            "PURCHASE_CANCEL", p.id, p.branchId, req.user.id,
        )
        p.status = "CANCELLED"
        p.cancelReason = reason
        p.cancelledAt = nowIso()
        p.updatedAt = nowIso()
        return p
    }

    override fun register(r: Router) {
        r.get("organizations/{orgId}/purchases") { req ->
            val store = req.org()
            val page = req.qInt("page", 1).coerceAtLeast(1); val limit = req.qInt("limit", 20).coerceIn(1, 500)
            val supplierId = req.q("supplierId"); val branchId = req.q("branchId"); val status = req.q("status")?.uppercase()
            val search = req.q("search")?.trim()
            val from = req.q("startDate") ?: req.q("dateFrom"); val to = req.q("endDate") ?: req.q("dateTo")
            val list = store.purchases().asReversed().filter { p ->
                (supplierId == null || p.supplierId == supplierId) && (branchId == null || p.branchId == branchId) &&
                    (status == null || p.status == status || p.paymentStatus == status) && inPeriod(p.createdAt, from, to) &&
                    (search.isNullOrEmpty() || p.purchaseNumber.contains(search, true) || p.note?.contains(search, true) == true ||
                        p.supplierId?.let { id -> store.suppliers().firstOrNull { it.id == id }?.name?.contains(search, true) } == true)
            }
            paged(list, page, limit) { purchaseJson(store, it) }
        }

        r.post("organizations/{orgId}/purchases") { req ->
            val store = req.org()
            Reply(201, ok(purchaseJson(store, createPurchase(req, store, req.body)), "Purchase recorded"))
        }

        r.get("organizations/{orgId}/purchases/{purchaseId}") { req ->
            val store = req.org()
            ok(purchaseJson(store, store.purchase(req.path("purchaseId"))))
        }

        r.post("organizations/{orgId}/purchases/{purchaseId}/cancel") { req ->
            val store = req.org()
            val p = store.purchase(req.path("purchaseId"))
            ok(purchaseJson(store, cancelPurchase(req, store, p, req.strOrNull("reason")?.trim()?.takeIf { it.isNotEmpty() })), "Purchase cancelled")
        }
    }
}
