// Backend stand-in for tests and local runs: reports, all computed from the stored records and the
// journal for the period (startDate / endDate, inclusive dates) and branch asked: dashboard, sales
// (summary and entries), profit & loss, product profitability, purchases, expenses, inventory,
// outstanding.
package backend

import kotlinx.serialization.json.JsonObject

object ReportRoutes : RouteModule {

    class Period(val from: String?, val to: String?, val branchId: String?)

    private fun period(req: Req, store: Store): Period {
        val from = req.q("startDate") ?: req.q("dateFrom"); val to = req.q("endDate") ?: req.q("dateTo")
        inPeriod(null, from, to) // checks the dates
        return Period(from, to, req.q("branchId")?.let { store.branch(it).id })
    }

    private fun entries(store: Store, p: Period) = store.journal.filter { inBranch(it, p.branchId) && inPeriod(it.date, p.from, p.to) }

    private fun salesIn(store: Store, p: Period) = store.sales.filter {
        it.status != "CANCELLED" && (p.branchId == null || it.branchId == p.branchId) && inPeriod(it.createdAt, p.from, p.to)
    }

    /** Profit and loss from the journal: revenue and expense accounts' movements in the period. */
    fun profitLoss(store: Store, p: Period): JsonObject {
        val net = LinkedHashMap<Account, Double>()
        for (e in entries(store, p)) for (l in e.lines) {
            val a = store.accounts.firstOrNull { it.id == l.accountId } ?: continue
            when (a.type) {
                "REVENUE" -> net[a] = (net[a] ?: 0.0) + l.credit - l.debit
                "EXPENSE" -> net[a] = (net[a] ?: 0.0) + l.debit - l.credit
            }
        }
        fun lines(type: String) = net.filter { it.key.type == type && Math.abs(it.value) >= 0.005 }.entries.sortedBy { it.key.code }
            .map { mapOf("accountId" to it.key.id, "name" to it.key.name, "code" to it.key.code, "amount" to round2(it.value)) }
        val revenues = lines("REVENUE"); val expenses = lines("EXPENSE")
        val totalRevenue = round2(net.filter { it.key.type == "REVENUE" }.values.sum())
        val totalExpense = round2(net.filter { it.key.type == "EXPENSE" }.values.sum())
        val cogs = round2(net.filter { it.key.type == "EXPENSE" && it.key.category == "COST_OF_GOODS_SOLD" }.values.sum())
        val gross = round2(totalRevenue - cogs)
        return obj(
            "startDate" to p.from, "endDate" to p.to, "branchId" to p.branchId,
            "totalRevenue" to totalRevenue, "totalExpense" to totalExpense,
            "revenue" to mapOf("total" to totalRevenue, "breakdown" to revenues),
            "expense" to mapOf("total" to totalExpense, "breakdown" to expenses),
            "cogs" to cogs, "operatingExpense" to round2(totalExpense - cogs), "grossProfit" to gross,
            "grossMarginPercent" to (if (totalRevenue > 0) round2(gross / totalRevenue * 100) else 0.0),
            "netProfit" to round2(totalRevenue - totalExpense), "revenues" to revenues, "expenses" to expenses,
        )
    }

    class SalesRow(
        val reference: String, val source: String, val date: String, val customerName: String?, val itemsSummary: String,
        val total: Double, val paid: Double, val due: Double,
    )

    /** Sales posted straight to the journal (the khata): manual entries that credit sales revenue. */
    fun khataSales(store: Store, p: Period): List<SalesRow> = entries(store, p).filter { e ->
        e.status == "POSTED" && e.referenceType !in DOCUMENT_ENTRY_TYPES &&
            e.lines.any { l -> l.credit > 0 && store.accounts.firstOrNull { it.id == l.accountId }?.category == "SALES_REVENUE" }
    }.map { e ->
        fun acc(l: JournalLine) = store.accounts.firstOrNull { it.id == l.accountId }
        val revenue = e.lines.filter { acc(it)?.type == "REVENUE" }.sumOf { it.credit - it.debit }
        val paid = e.lines.filter { isCashLike(acc(it)) }.sumOf { it.debit - it.credit }
        val due = e.lines.filter { acc(it)?.code == Acc.RECEIVABLE }.sumOf { it.debit - it.credit }
        val customer = e.lines.firstNotNullOfOrNull { l -> store.partyOfLine(e, l)?.let { id -> store.customers.firstOrNull { it.id == id }?.name } }
        SalesRow(
            e.entryNumber, "KHATA", e.date, customer,
            e.lines.filter { acc(it)?.type == "REVENUE" && it.credit > 0 }.mapNotNull { it.description }.joinToString(", "),
            round2(revenue), round2(paid), round2(due),
        )
    }

    private fun isCashLike(a: Account?) = a != null && a.type == "ASSET" && (a.category == "CASH" || a.category == "BANK")

    override fun register(r: Router) {
        r.get("organizations/{orgId}/reports/dashboard") { req ->
            val store = req.org()
            val p = period(req, store)
            val sales = salesIn(store, p)
            val khata = khataSales(store, p)
            // Money in from sales and customer payments, less refunds, through cash-like accounts.
            var collections = 0.0
            for (e in entries(store, p)) {
                val receipt = e.referenceType == "SALE" || (e.referenceType == "PAYMENT" && store.payments().any { it.id == e.referenceId && it.direction == "RECEIVED" })
                val refund = e.referenceType == "SALE_CANCEL" || e.referenceType == "SALE_RETURN"
                if (!receipt && !refund) continue
                for (l in e.lines) if (isCashLike(store.accounts.firstOrNull { it.id == l.accountId })) collections += l.debit - l.credit
            }
            collections += khata.sumOf { it.paid }
            val receivables = if (p.branchId == null) store.customers.sumOf { it.due.coerceAtLeast(0.0) }
                else store.sales.filter { it.branchId == p.branchId && it.status == "COMPLETED" }.sumOf { it.dueAmount }
            val inventory = store.products.filter { it.status != "ARCHIVED" }.sumOf { pr ->
                val q = if (p.branchId != null) pr.stock[p.branchId] ?: 0.0 else pr.totalStock()
                q.coerceAtLeast(0.0) * pr.costPrice
            }
            val expenses = store.expenses().filter { it.status == "COMPLETED" && (p.branchId == null || it.branchId == p.branchId) && inPeriod(it.expenseDate, p.from, p.to) }
            val pl = profitLoss(store, p)
            ok(obj(
                "totalSales" to round2(sales.sumOf { it.totalAmount - it.returnedAmount } + khata.sumOf { it.total }), "salesCount" to sales.size + khata.size,
                "totalCollections" to round2(collections), "totalReceivables" to round2(receivables),
                "estimatedInventoryValue" to round2(inventory), "totalExpenses" to round2(expenses.sumOf { it.amount }),
                "totalProfit" to pl["netProfit"], "startDate" to p.from, "endDate" to p.to, "branchId" to p.branchId,
            ))
        }

        r.get("organizations/{orgId}/reports/sales") { req ->
            val store = req.org()
            val p = period(req, store)
            val pos = salesIn(store, p).map { s ->
                SalesRow(
                    s.saleNumber, "POS", s.createdAt, s.customerId?.let { id -> store.customers.firstOrNull { it.id == id }?.name },
                    s.items.joinToString(", ") { "${it.productName} x${StockRoutes.fmt(it.quantity - it.returnedQuantity)}" },
                    round2(s.totalAmount - s.returnedAmount), s.paidAmount, s.dueAmount,
                )
            }
            val rows = (pos + khataSales(store, p)).sortedByDescending { instantOf(it.date) }
            ok(obj(
                "summary" to mapOf(
                    "totalSales" to round2(rows.sumOf { it.total }), "totalPaid" to round2(rows.sumOf { it.paid }),
                    "totalDue" to round2(rows.sumOf { it.due }), "count" to rows.size,
                ),
                "entries" to rows.map {
                    mapOf(
                        "reference" to it.reference, "source" to it.source, "date" to it.date, "customerName" to it.customerName,
                        "itemsSummary" to it.itemsSummary, "totalAmount" to it.total, "paidAmount" to it.paid, "dueAmount" to it.due,
                    )
                },
            ))
        }

        r.get("organizations/{orgId}/reports/profit-loss") { req ->
            val store = req.org()
            ok(profitLoss(store, period(req, store)))
        }

        r.get("organizations/{orgId}/reports/product-profitability") { req ->
            val store = req.org()
            val p = period(req, store)
            class Row(val id: String, val name: String) { var units = 0.0; var revenue = 0.0; var cogs = 0.0 }
            val rows = LinkedHashMap<String, Row>()
            for (s in salesIn(store, p)) {
                // The sale-level discount is shared over its lines; taxes are not revenue.
                val factor = if (s.subtotal > 0) (s.subtotal - s.discountAmount) / s.subtotal else 1.0
                for (i in s.items) {
                    val units = i.quantity - i.returnedQuantity
                    if (units <= 0 || i.quantity <= 0) continue
                    val row = rows.getOrPut(i.productId) { Row(i.productId, store.products.firstOrNull { it.id == i.productId }?.name ?: i.productName) }
                    row.units += units
                    row.revenue += (i.lineTotal - i.taxAmount) / i.quantity * units * factor
                    row.cogs += i.unitCost * units
                }
            }
            val pl = profitLoss(store, p)
            val opex = (pl["operatingExpense"] as? kotlinx.serialization.json.JsonPrimitive)?.content?.toDoubleOrNull() ?: 0.0
            val totalRevenue = rows.values.sumOf { it.revenue }
            // Operating expenses are shared over the products by their revenue.
            val products = rows.values.map { row ->
                val gross = row.revenue - row.cogs
                val net = gross - if (totalRevenue > 0) opex * row.revenue / totalRevenue else 0.0
                mapOf(
                    "productId" to row.id, "productName" to row.name, "unitsSold" to round2(row.units),
                    "netRevenue" to round2(row.revenue), "actualCogs" to round2(row.cogs), "grossProfit" to round2(gross),
                    "grossMarginPct" to (if (row.revenue > 0) round2(gross / row.revenue * 100) else 0.0), "netProfit" to round2(net),
                ) to net
            }.sortedByDescending { it.second }
            val revenue = rows.values.sumOf { it.revenue }; val cogs = rows.values.sumOf { it.cogs }
            ok(obj(
                "summary" to mapOf(
                    "totalUnitsSold" to round2(rows.values.sumOf { it.units }), "netRevenue" to round2(revenue),
                    "actualCogs" to round2(cogs), "grossProfit" to round2(revenue - cogs),
                    "grossMarginPct" to (if (revenue > 0) round2((revenue - cogs) / revenue * 100) else 0.0),
                    "netProfit" to round2(products.sumOf { it.second }),
                    "profitableCount" to products.count { it.second > 0.005 }, "lossCount" to products.count { it.second < -0.005 },
                ),
                "products" to products.map { it.first },
            ))
        }

        r.get("organizations/{orgId}/reports/purchases") { req ->
            val store = req.org()
            val p = period(req, store)
            val list = store.purchases().filter { it.status == "COMPLETED" && (p.branchId == null || it.branchId == p.branchId) && inPeriod(it.createdAt, p.from, p.to) }
            ok(obj(
                "summary" to mapOf(
                    "totalPurchases" to round2(list.sumOf { it.total }), "totalPaid" to round2(list.sumOf { it.paidAmount }),
                    "totalDue" to round2(list.sumOf { it.dueAmount }), "count" to list.size,
                ),
                "breakdown" to list.groupBy { it.supplierId }.map { (sid, ps) ->
                    mapOf(
                        "supplierId" to sid, "supplierName" to (sid?.let { id -> store.suppliers().firstOrNull { it.id == id }?.name } ?: ""),
                        "total" to round2(ps.sumOf { it.total }), "paidAmount" to round2(ps.sumOf { it.paidAmount }),
                        "due" to round2(ps.sumOf { it.dueAmount }), "count" to ps.size,
                    )
                }.sortedByDescending { it["total"] as Double },
            ))
        }

        r.get("organizations/{orgId}/reports/expenses") { req ->
            val store = req.org()
            val p = period(req, store)
            val list = store.expenses().filter { it.status == "COMPLETED" && (p.branchId == null || it.branchId == p.branchId) && inPeriod(it.expenseDate, p.from, p.to) }
            val total = round2(list.sumOf { it.amount })
            ok(obj(
                "summary" to mapOf("totalExpenses" to total, "count" to list.size),
                "breakdown" to list.groupBy { it.categoryId }.map { (cid, es) ->
                    val amount = round2(es.sumOf { it.amount })
                    mapOf(
                        "categoryId" to cid, "categoryName" to (store.expenseCategories().firstOrNull { it.id == cid }?.name ?: ""),
                        "amount" to amount, "count" to es.size, "percent" to (if (total > 0) round2(amount / total * 100) else 0.0),
                    )
                }.sortedByDescending { it["amount"] as Double },
            ))
        }

        r.get("organizations/{orgId}/reports/inventory") { req ->
            val store = req.org()
            val branchId = req.q("branchId")?.let { store.branch(it).id }
            val from = req.q("startDate"); val to = req.q("endDate")
            val products = store.products.filter { it.status != "ARCHIVED" }
            fun qty(p: Product) = if (branchId != null) p.stock[branchId] ?: 0.0 else p.totalStock()
            val moves = store.movements.filter { (branchId == null || it.branchId == branchId) && inPeriod(it.createdAt, from, to) }
            ok(obj(
                "branchId" to branchId,
                "current" to mapOf(
                    "totalQuantity" to round2(products.sumOf { qty(it).coerceAtLeast(0.0) }),
                    "estimatedValue" to round2(products.sumOf { qty(it).coerceAtLeast(0.0) * it.costPrice }),
                    "productCount" to products.size,
                    "lowStockCount" to products.count { qty(it) > 0 && qty(it) <= it.reorderLevel },
                    "outOfStockCount" to products.count { qty(it) <= 0 },
                ),
                "movements" to moves.groupBy { it.movementType }.map { (type, ms) ->
                    mapOf("type" to type, "quantity" to round2(ms.sumOf { Math.abs(it.quantity) }), "count" to ms.size)
                }.sortedBy { it["type"] as String },
            ))
        }

        r.get("organizations/{orgId}/reports/outstanding") { req ->
            val store = req.org()
            val branchId = req.q("branchId")?.let { store.branch(it).id }
            val customers: List<Pair<Customer, Double>>
            val suppliers: List<Pair<Supplier, Double>>
            if (branchId == null) {
                customers = store.customers.map { it to it.due }
                suppliers = store.suppliers().map { it to store.supplierDue(it) }
            } else {
                customers = store.customers.map { c -> c to store.sales.filter { it.customerId == c.id && it.branchId == branchId && it.status == "COMPLETED" }.sumOf { it.dueAmount } }
                suppliers = store.suppliers().map { s -> s to store.purchases().filter { it.supplierId == s.id && it.branchId == branchId }.sumOf { it.dueAmount } }
            }
            val owing = customers.filter { it.second > 0.005 }.sortedByDescending { it.second }
            val owed = suppliers.filter { it.second > 0.005 }.sortedByDescending { it.second }
            ok(obj(
                "branchId" to branchId,
                "customerOutstanding" to round2(owing.sumOf { it.second }), "supplierOutstanding" to round2(owed.sumOf { it.second }),
                "customers" to owing.map { (c, d) -> mapOf("id" to c.id, "name" to c.name, "phone" to c.phone, "due" to round2(d)) },
                "suppliers" to owed.map { (s, d) -> mapOf("id" to s.id, "name" to s.name, "phone" to s.phone, "due" to round2(d)) },
            ))
        }
    }
}
