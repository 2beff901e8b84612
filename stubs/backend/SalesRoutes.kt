// Backend stand-in for tests and local runs: sales (create, list with filters, detail, cancel,
// returns with settlement); each posts its journal entry.
package backend

import kotlinx.serialization.json.JsonObject

object SalesRoutes : RouteModule {

    /**
     * A sale as both SaleDto and SaleDetailDto readers want it (the union of their fields).
     * totalAmount is net of returns (and 0 once cancelled) so the app's due, total - paid, is right;
     * grossTotalAmount is the amount first sold.
     */
    fun saleJson(store: Store, s: Sale): JsonObject {
        val branch = store.branches.firstOrNull { it.id == s.branchId }
        val customer = s.customerId?.let { id -> store.customers.firstOrNull { it.id == id } }
        return obj(
            "id" to s.id, "organizationId" to store.id, "branchId" to s.branchId, "customerId" to s.customerId,
            "saleNumber" to s.saleNumber, "invoiceNumber" to s.invoiceNumber, "status" to s.status,
            "completedAt" to s.completedAt, "subtotal" to s.subtotal, "discountAmount" to s.discountAmount,
            "taxAmount" to s.taxAmount, "totalAmount" to round2(s.totalAmount - s.returnedAmount), "grossTotalAmount" to s.totalAmount,
            "paidAmount" to s.paidAmount,
            "dueAmount" to s.dueAmount, "returnedAmount" to s.returnedAmount, "paymentMethod" to s.paymentMethod,
            "note" to s.note, "idempotencyKey" to s.idempotencyKey, "cancelReason" to s.cancelReason,
            "createdAt" to s.createdAt, "updatedAt" to s.updatedAt,
            "items" to s.items.map { i ->
                val p = store.products.firstOrNull { it.id == i.productId }
                mapOf(
                    "id" to i.id, "productId" to i.productId, "quantity" to i.quantity, "returnedQuantity" to i.returnedQuantity,
                    "unitPrice" to i.unitPrice, "costPrice" to i.unitCost, "discountAmount" to i.discountAmount,
                    "taxAmount" to i.taxAmount, "lineTotal" to i.lineTotal,
                    "product" to mapOf("id" to i.productId, "name" to (p?.name ?: i.productName), "sku" to p?.sku, "unit" to (p?.unit ?: "pcs")),
                )
            },
            "branch" to branch?.let { mapOf("id" to it.id, "name" to it.name, "code" to it.code) },
            "customer" to customer?.let { mapOf("id" to it.id, "name" to it.name, "phone" to it.phone, "customerCode" to it.customerCode) },
            "returns" to s.returns.map { mapOf("id" to it.id, "returnNumber" to it.returnNumber, "totalAmount" to it.amount, "settlement" to it.settlement, "createdAt" to it.createdAt) },
        )
    }

    /** Creates a sale: checks stock, lowers it, raises the customer's due by what is unpaid, posts the entry. */
    fun createSale(req: Req, store: Store, b: JsonObject): Sale {
        val key = b.str("idempotencyKey")?.takeIf { it.isNotBlank() }
        if (key != null) store.sales.firstOrNull { it.idempotencyKey == key }?.let { return it }
        val branch = store.branch(b.str("branchId") ?: bad("branchId is required"))
        if (branch.status != "ACTIVE") bad("Branch ${branch.name} is archived")
        val customer = b.str("customerId")?.takeIf { it.isNotBlank() }?.let { store.customer(it) }
        if (customer != null && customer.status != "ACTIVE") bad("Customer ${customer.name} is archived")
        val rawItems = (b["items"] as? kotlinx.serialization.json.JsonArray)?.map { it as? JsonObject ?: bad("items must hold objects") } ?: emptyList()
        if (rawItems.isEmpty()) bad("A sale needs at least one item")
        val lines = rawItems.map { it ->
            val p = store.product(it.str("productId") ?: bad("productId is required"))
            if (p.status != "ACTIVE") bad("Product ${p.name} is not active")
            val q = it.num("quantity") ?: bad("quantity is required")
            if (q <= 0 || q.isNaN()) bad("quantity must be a positive number")
            val price = it.num("unitPrice") ?: p.sellingPrice
            val disc = it.num("discountAmount") ?: 0.0
            val tax = it.num("taxAmount") ?: 0.0
            if (price < 0 || disc < 0 || tax < 0) bad("Amounts must not be negative")
            if (disc > q * price) bad("Discount on ${p.name} exceeds its price")
            Triple(p, q, Triple(price, disc, tax))
        }
        lines.groupBy { it.first }.forEach { (p, ls) ->
            val need = ls.sumOf { it.second }
            val available = p.stock[branch.id] ?: 0.0
            if (need > available + 1e-9) fail(409, "Insufficient stock for ${p.name} (available ${StockRoutes.fmt(available)})")
        }
        val items = lines.map { (p, q, a) ->
            val (price, disc, tax) = a
            SaleItem(store.newId(), p.id, p.name, q, price, disc, tax, round2(q * price - disc + tax), p.costPrice)
        }
        val subtotal = round2(items.sumOf { it.lineTotal })
        val discount = b.num("discountAmount") ?: 0.0
        val tax = b.num("taxAmount") ?: 0.0
        if (discount < 0 || tax < 0) bad("Amounts must not be negative")
        if (discount > subtotal) bad("Discount exceeds the subtotal")
        val total = round2(subtotal - discount + tax)
        val paidAsked = b.num("paidAmount") ?: total
        if (paidAsked < 0) bad("paidAmount must not be negative")
        val paid = minOf(paidAsked, total)   // anything above the total is change handed back
        val due = round2(total - paid)
        if (due > 0 && customer == null) bad("A customer is required for a sale on due")
        val n = store.next("sale")
        val sale = Sale(
            store.newId(), "S-%06d".format(n), "INV-%06d".format(n), branch.id, customer?.id, "COMPLETED",
            items, subtotal, round2(discount), round2(tax), total, round2(paid), b.str("paymentMethod") ?: "CASH",
            b.str("note"), key, req.user.id,
        )
        store.sales += sale
        for (i in items) store.moveStock(store.product(i.productId), branch.id, -i.quantity, "SALE", req.user.id, "SALE", sale.id, sale.saleNumber, i.unitCost)
        if (customer != null && due > 0) { customer.due = round2(customer.due + due); customer.updatedAt = nowIso(); store.touch("CUSTOMER", customer.id) }
        val taxTotal = round2(items.sumOf { it.taxAmount } + tax)
        val cost = round2(items.sumOf { it.quantity * it.unitCost })
        store.postJournal(
            "Sale ${sale.saleNumber}" + (customer?.let { " to ${it.name}" } ?: ""),
            listOf(
                Triple(store.paymentAccount(sale.paymentMethod).code, paid, 0.0),
                Triple(Acc.RECEIVABLE, due, 0.0),
                Triple(Acc.SALES, 0.0, round2(total - taxTotal)),
                Triple(Acc.TAX, 0.0, taxTotal),
                Triple(Acc.COGS, cost, 0.0),
                Triple(Acc.INVENTORY, 0.0, cost),
            ),
            "SALE", sale.id, branch.id, req.user.id,
        )
        store.touch("SALE", sale.id)
        for (productId in items.map { it.productId }.distinct()) StockRoutes.checkLowStock(req.db, store, store.product(productId), branch.id)
        if (due > 0 && customer != null) req.db.notify(store, "CUSTOMER_DUE", "Sale on due", "${customer.name} owes ${StockRoutes.fmt(customer.due)} after ${sale.saleNumber}", "CUSTOMER", customer.id)
        return sale
    }

    fun cancelSale(req: Req, store: Store, s: Sale, reason: String?): Sale {
        if (s.status != "COMPLETED") bad("Only a completed sale can be cancelled (status ${s.status})")
        val customer = s.customerId?.let { store.customer(it) }
        // What is left of the sale after its returns is undone: goods back, due dropped, the rest refunded.
        val remaining = round2(s.totalAmount - s.returnedAmount)
        val dueDrop = round2((remaining - s.paidAmount).coerceAtLeast(0.0))
        val refund = round2(remaining - dueDrop)
        val taxShare = if (s.totalAmount > 0) round2(remaining * (s.items.sumOf { it.taxAmount } + s.taxAmount) / s.totalAmount) else 0.0
        var cost = 0.0
        for (i in s.items) {
            val q = i.quantity - i.returnedQuantity
            if (q <= 0) continue
            store.moveStock(store.product(i.productId), s.branchId, q, "SALE_CANCEL", req.user.id, "SALE", s.id, reason, i.unitCost)
            cost += q * i.unitCost
        }
        cost = round2(cost)
        if (customer != null && dueDrop > 0) { customer.due = round2(customer.due - dueDrop); customer.updatedAt = nowIso(); store.touch("CUSTOMER", customer.id) }
        store.postJournal(
            "Cancelled sale ${s.saleNumber}" + (reason?.let { ": $it" } ?: ""),
            listOf(
                Triple(Acc.SALES, round2(remaining - taxShare), 0.0),
                Triple(Acc.TAX, taxShare, 0.0),
                Triple(store.paymentAccount(s.paymentMethod).code, 0.0, refund),
                Triple(Acc.RECEIVABLE, 0.0, dueDrop),
                Triple(Acc.INVENTORY, cost, 0.0),
                Triple(Acc.COGS, 0.0, cost),
            ),
            "SALE_CANCEL", s.id, s.branchId, req.user.id,
        )
        s.status = "CANCELLED"
        s.cancelReason = reason
        s.paidAmount = round2(s.paidAmount - refund)
        s.returnedAmount = round2(s.totalAmount)
        s.updatedAt = nowIso()
        store.touch("SALE", s.id)
        return s
    }

    fun returnItems(req: Req, store: Store, s: Sale, b: JsonObject): SaleReturn {
        if (s.status != "COMPLETED") bad("Only a completed sale can take returns (status ${s.status})")
        val asked = req.arr("items", b)
        if (asked.isEmpty()) bad("items must not be empty")
        val settlement = (b.str("settlement") ?: if (s.customerId != null) "KHATA_CREDIT" else "CASH_REFUND").uppercase()
        if (settlement !in listOf("CASH_REFUND", "KHATA_CREDIT")) bad("settlement must be CASH_REFUND or KHATA_CREDIT")
        if (settlement == "KHATA_CREDIT" && s.customerId == null) bad("A sale without a customer can only be refunded in cash")
        val lines = asked.map { a ->
            val item = s.items.firstOrNull { it.id == a.str("saleItemId") } ?: notFound("Sale item")
            val q = a.num("quantity") ?: bad("quantity is required")
            if (q <= 0) bad("quantity must be a positive number")
            item to q
        }
        lines.groupBy { it.first }.forEach { (item, ls) ->
            val q = ls.sumOf { it.second }
            val left = item.quantity - item.returnedQuantity
            if (q > left + 1e-9) bad("Cannot return ${StockRoutes.fmt(q)} of ${item.productName}: only ${StockRoutes.fmt(left)} left to return")
        }
        // Each returned unit is worth its line's price after the line's and the sale's discount and tax.
        val factor = if (s.subtotal > 0) s.totalAmount / s.subtotal else 1.0
        val amount = round2(lines.sumOf { (i, q) -> i.lineTotal / i.quantity * q } * factor)
        val cost = round2(lines.sumOf { (i, q) -> i.unitCost * q })
        val taxShare = if (s.totalAmount > 0) round2(amount * (s.items.sumOf { it.taxAmount } + s.taxAmount) / s.totalAmount) else 0.0
        val cash = if (settlement == "CASH_REFUND") round2(minOf(amount, s.paidAmount)) else 0.0
        val dueDrop = round2(amount - cash)
        val customer = s.customerId?.let { store.customer(it) }
        val ret = SaleReturn(store.newId(), "SR-%06d".format(store.next("saleReturn")), lines.map { it.first.id to it.second }, amount, cash, dueDrop, settlement, b.str("reason"))
        for ((i, q) in lines) {
            i.returnedQuantity += q
            store.moveStock(store.product(i.productId), s.branchId, q, "SALE_RETURN", req.user.id, "SALE_RETURN", ret.id, ret.returnNumber, i.unitCost)
        }
        if (customer != null && dueDrop > 0) { customer.due = round2(customer.due - dueDrop); customer.updatedAt = nowIso(); store.touch("CUSTOMER", customer.id) }
        store.postJournal(
            "Return ${ret.returnNumber} on ${s.saleNumber}" + (ret.reason?.let { ": $it" } ?: ""),
            listOf(
                Triple(Acc.SALES_RETURNS, round2(amount - taxShare), 0.0),
                Triple(Acc.TAX, taxShare, 0.0),
                Triple(store.paymentAccount(s.paymentMethod).code, 0.0, cash),
                Triple(Acc.RECEIVABLE, 0.0, dueDrop),
                Triple(Acc.INVENTORY, cost, 0.0),
                Triple(Acc.COGS, 0.0, cost),
            ),
            "SALE_RETURN", ret.id, s.branchId, req.user.id,
        )
        s.returns += ret
        s.returnedAmount = round2(s.returnedAmount + amount)
        s.paidAmount = round2(s.paidAmount - cash)
        if (s.items.all { it.returnedQuantity >= it.quantity - 1e-9 }) s.status = "RETURNED"
        s.updatedAt = nowIso()
        store.touch("SALE", s.id)
        return ret
    }

    override fun register(r: Router) {
        r.get("organizations/{organizationId}/sales") { req ->
            val store = req.org()
            val page = req.qInt("page", 1); val limit = req.qInt("limit", 20)
            val search = req.q("search")?.trim()
            val from = parseInstant(req.q("startDate") ?: req.q("dateFrom"))
            val to = endOfDay(req.q("endDate") ?: req.q("dateTo"))
            val list = store.sales.filter { s ->
                (req.q("branchId")?.let { s.branchId == it } ?: true) &&
                    (req.q("status")?.let { s.status.equals(it, true) } ?: true) &&
                    (req.q("customerId")?.let { s.customerId == it } ?: true) &&
                    (from == null || parseInstant(s.createdAt)!! >= from) && (to == null || parseInstant(s.createdAt)!! < to) &&
                    (search.isNullOrEmpty() || s.saleNumber.contains(search, true) || s.invoiceNumber.contains(search, true) ||
                        s.customerId?.let { id -> store.customers.firstOrNull { it.id == id } }?.let { c -> c.name.contains(search, true) || c.phone?.contains(search) == true } == true)
            }.reversed()
            paged(list, page, limit) { saleJson(store, it) }
        }

        r.post("organizations/{organizationId}/sales") { req ->
            val store = req.org()
            val before = store.sales.size
            val sale = createSale(req, store, req.body)
            Reply(if (store.sales.size > before) 201 else 200, ok(saleJson(store, sale), "Sale created"))
        }

        r.get("organizations/{organizationId}/sales/{saleId}") { req ->
            val store = req.org()
            ok(saleJson(store, store.sale(req.path("saleId"))))
        }

        r.post("organizations/{organizationId}/sales/{saleId}/cancel") { req ->
            val store = req.org()
            ok(saleJson(store, cancelSale(req, store, store.sale(req.path("saleId")), req.strOrNull("reason")?.takeIf { it.isNotBlank() })), "Sale cancelled")
        }

        r.post("organizations/{organizationId}/sales/{saleId}/returns") { req ->
            val store = req.org()
            val s = store.sale(req.path("saleId"))
            Reply(201, store.once("sale-return", req.strOrNull("idempotencyKey")) {
                val ret = returnItems(req, store, s, req.body)
                ok(obj(
                    "id" to ret.id, "returnNumber" to ret.returnNumber, "saleId" to s.id, "totalAmount" to ret.amount,
                    "refundAmount" to ret.refundAmount, "dueReduction" to ret.dueReduction, "settlement" to ret.settlement,
                    "reason" to ret.reason, "createdAt" to ret.createdAt,
                    "items" to ret.items.map { (id, q) -> mapOf("saleItemId" to id, "quantity" to q) },
                ), "Return recorded")
            })
        }
    }
}
