// Backend stand-in for tests and local runs: payments received from customers and paid to suppliers,
// allocated over unpaid sales / purchases (oldest first when the caller gives no allocation), list with
// filters; and the customer khata (opening balance, sales, payments, outstanding, running balance) read
// from the accounts receivable lines of the journal.
package backend

import kotlinx.serialization.json.JsonObject

class PaymentAllocation(val id: String, val saleId: String?, val purchaseId: String?, val amount: Double)

class Payment(
    val id: String,
    val paymentNumber: String,
    val branchId: String,
    val direction: String,         // RECEIVED (from a customer) or PAID (to a supplier)
    val customerId: String?,
    val supplierId: String?,
    val amount: Double,
    val method: String,
    val reference: String?,
    val note: String?,
    val idempotencyKey: String?,
    val allocations: List<PaymentAllocation>,
    val userId: String?,
    var status: String = "COMPLETED",
    val createdAt: String = nowIso(),
) {
    var journalEntryId: String? = null
}

fun Store.payments(): ArrayList<Payment> = ext("payments") { ArrayList<Payment>() }

object PaymentRoutes : RouteModule {

    fun direction(raw: String?): String? = when (raw?.trim()?.uppercase()) {
        null, "" -> null
        "RECEIVED", "IN", "INCOMING", "RECEIVE", "COLLECTED" -> "RECEIVED"
        "PAID", "OUT", "OUTGOING", "PAY", "SENT", "GIVEN" -> "PAID"
        else -> bad("direction must be RECEIVED or PAID")
    }

    fun paymentJson(store: Store, p: Payment): JsonObject {
        val branch = store.branches.firstOrNull { it.id == p.branchId }
        val customer = p.customerId?.let { id -> store.customers.firstOrNull { it.id == id } }
        val supplier = p.supplierId?.let { id -> store.suppliers().firstOrNull { it.id == id } }
        return obj(
            "id" to p.id, "paymentNumber" to p.paymentNumber, "organizationId" to store.id, "branchId" to p.branchId,
            "direction" to p.direction, "customerId" to p.customerId, "supplierId" to p.supplierId,
            "amount" to p.amount, "method" to p.method, "paymentMethod" to p.method, "status" to p.status,
            "reference" to p.reference, "note" to p.note, "idempotencyKey" to p.idempotencyKey,
            "journalEntryId" to p.journalEntryId, "createdAt" to p.createdAt, "paidAt" to p.createdAt,
            "branch" to branch?.let { mapOf("id" to it.id, "name" to it.name) },
            "customer" to customer?.let { mapOf("id" to it.id, "name" to it.name, "phone" to it.phone) },
            "supplier" to supplier?.let { mapOf("id" to it.id, "name" to it.name, "phone" to it.phone) },
            "allocations" to p.allocations.map {
                mapOf("id" to it.id, "paymentId" to p.id, "saleId" to it.saleId, "purchaseId" to it.purchaseId, "amount" to money(it.amount))
            },
        )
    }

    fun createPayment(req: Req, store: Store, b: JsonObject): Payment {
        val customerId = b.str("customerId")?.takeIf { it.isNotBlank() }
        val supplierId = b.str("supplierId")?.takeIf { it.isNotBlank() }
        val dir = direction(b.str("direction")) ?: when {
            customerId != null -> "RECEIVED"
            supplierId != null -> "PAID"
            else -> bad("direction is required")
        }
        val customer = if (dir == "RECEIVED") store.customer(customerId ?: bad("customerId is required for a payment received")) else null
        val supplier = if (dir == "PAID") store.supplier(supplierId ?: bad("supplierId is required for a payment paid")) else null
        val branch = store.branch(b.str("branchId")?.takeIf { it.isNotBlank() })
        val amount = b.num("amount") ?: bad("amount is required")
        if (amount.isNaN() || round2(amount) <= 0) bad("amount must be a positive number")
        val total = round2(amount)
        val method = (b.str("method") ?: b.str("paymentMethod"))?.trim()?.uppercase()?.takeIf { it.isNotEmpty() } ?: "CASH"

        // The dues the payment may settle, oldest first.
        val openSales = if (customer != null) store.sales.filter { it.customerId == customer.id && it.status == "COMPLETED" && it.dueAmount > 0.0 } else emptyList()
        val openPurchases = if (supplier != null) store.purchases().filter { it.supplierId == supplier.id && it.status == "COMPLETED" && it.dueAmount > 0.0 } else emptyList()

        var asked = req.arr("allocations", b)
        if (asked.isEmpty() && b.str("sourceId") != null && b.str("sourceType")?.uppercase() in listOf("SALE", "PURCHASE")) {
            val due = openSales.firstOrNull { it.id == b.str("sourceId") }?.dueAmount ?: openPurchases.firstOrNull { it.id == b.str("sourceId") }?.dueAmount ?: 0.0
            asked = listOf(obj((if (customer != null) "saleId" else "purchaseId") to b.str("sourceId"), "amount" to minOf(total, due)))
        }
        val plan = ArrayList<Pair<Any, Double>>()   // Sale or Purchase to amount
        if (asked.isNotEmpty()) {
            for (a in asked) {
                val id = a.str("saleId") ?: a.str("purchaseId") ?: a.str("sourceId") ?: bad("Each allocation needs a saleId or purchaseId")
                val amt = round2(a.num("amount") ?: bad("Each allocation needs an amount"))
                if (amt <= 0) bad("Allocation amounts must be positive")
                if (customer != null) {
                    val s = store.sales.firstOrNull { it.id == id && it.customerId == customer.id } ?: notFound("Sale $id of this customer")
                    if (s.status != "COMPLETED") bad("Sale ${s.saleNumber} is ${s.status.lowercase()}")
                    val already = plan.filter { it.first === s }.sumOf { it.second }
                    if (amt > round2(s.dueAmount - already) + 0.005) bad("Allocation to ${s.saleNumber} exceeds its due ${money(s.dueAmount)}")
                    plan += s to amt
                } else {
                    val p = store.purchases().firstOrNull { it.id == id && it.supplierId == supplier!!.id } ?: notFound("Purchase $id of this supplier")
                    if (p.status != "COMPLETED") bad("Purchase ${p.purchaseNumber} is ${p.status.lowercase()}")
                    val already = plan.filter { it.first === p }.sumOf { it.second }
                    if (amt > round2(p.dueAmount - already) + 0.005) bad("Allocation to ${p.purchaseNumber} exceeds its due ${money(p.dueAmount)}")
                    plan += p to amt
                }
            }
            if (round2(plan.sumOf { it.second }) > total + 0.005) bad("Allocations exceed the payment amount")
        } else {
            var left = total
            for (s in openSales) { if (left <= 0) break; val a = round2(minOf(left, s.dueAmount)); plan += s to a; left = round2(left - a) }
            for (p in openPurchases) { if (left <= 0) break; val a = round2(minOf(left, p.dueAmount)); plan += p to a; left = round2(left - a) }
        }

        val pay = Payment(
            store.newId(), "PAY-%06d".format(store.next("payment")), branch.id, dir, customer?.id, supplier?.id, total, method,
            b.str("reference")?.takeIf { it.isNotBlank() }, b.str("note")?.takeIf { it.isNotBlank() },
            b.str("idempotencyKey")?.takeIf { it.isNotBlank() },
            plan.map { (doc, a) -> PaymentAllocation(store.newId(), (doc as? Sale)?.id, (doc as? Purchase)?.id, a) },
            req.user.id,
        )
        val cashAccount = store.paymentAccount(method).code
        val entry = store.postJournal(
            if (customer != null) "Payment ${pay.paymentNumber} received from ${customer.name}" else "Payment ${pay.paymentNumber} paid to ${supplier!!.name}",
            if (customer != null) listOf(Triple(cashAccount, total, 0.0), Triple(Acc.RECEIVABLE, 0.0, total))
            else listOf(Triple(Acc.PAYABLE, total, 0.0), Triple(cashAccount, 0.0, total)),
            "PAYMENT", pay.id, branch.id, req.user.id,
        )
        pay.journalEntryId = entry.id
        store.payments() += pay
        for ((doc, a) in plan) when (doc) {
            is Sale -> { doc.paidAmount = round2(doc.paidAmount + a); doc.updatedAt = nowIso(); store.touch("SALE", doc.id) }
            is Purchase -> { doc.paidAmount = round2(doc.paidAmount + a); doc.updatedAt = nowIso() }
        }
        if (customer != null) { customer.due = round2(customer.due - total); customer.updatedAt = nowIso(); store.touch("CUSTOMER", customer.id) }
        return pay
    }

    override fun register(r: Router) {
        r.get("organizations/{orgId}/payments") { req ->
            val store = req.org()
            val page = req.qInt("page", 1).coerceAtLeast(1); val limit = req.qInt("limit", 20).coerceIn(1, 500)
            val customerId = req.q("customerId"); val supplierId = req.q("supplierId"); val branchId = req.q("branchId")
            val dir = direction(req.q("direction")); val method = req.q("method")?.uppercase()
            val from = req.q("startDate") ?: req.q("dateFrom"); val to = req.q("endDate") ?: req.q("dateTo")
            val list = store.payments().asReversed().filter { p ->
                (customerId == null || p.customerId == customerId) && (supplierId == null || p.supplierId == supplierId) &&
                    (branchId == null || p.branchId == branchId) && (dir == null || p.direction == dir) &&
                    (method == null || p.method == method) && inPeriod(p.createdAt, from, to)
            }
            paged(list, page, limit) { paymentJson(store, it) }
        }

        r.post("organizations/{orgId}/payments") { req ->
            val store = req.org()
            val b = req.body
            Reply(201, store.once("payment", b.str("idempotencyKey")) { ok(paymentJson(store, createPayment(req, store, b)), "Payment recorded") })
        }

        r.get("organizations/{orgId}/customers/{customerId}/khata") { req ->
            val store = req.org()
            val c = store.customer(req.path("customerId"))
            val page = req.qInt("page", 1).coerceAtLeast(1); val limit = req.qInt("limit", 20).coerceIn(1, 500)
            val from = req.q("dateFrom"); val to = req.q("dateTo")
            val rows = store.partyLedger(c.id, Acc.RECEIVABLE, debitNormal = true).filter { inPeriod(it.entry.date, from, to) }
            ok(obj(
                "customer" to mapOf("id" to c.id, "name" to c.name, "customerCode" to c.customerCode, "phone" to c.phone),
                "openingBalance" to money(c.openingBalance), "outstanding" to money(c.due),
                "total" to rows.size, "page" to page, "limit" to limit,
                "transactions" to rows.pageOf(page, limit).map { p ->
                    mapOf(
                        "id" to p.line.id, "entryId" to p.entry.id, "date" to p.entry.date, "entryNumber" to p.entry.entryNumber,
                        "description" to (p.line.description ?: p.entry.description), "sourceType" to p.entry.referenceType,
                        "sourceId" to p.entry.referenceId, "account" to p.account.name,
                        "debit" to money(p.line.debit), "credit" to money(p.line.credit), "runningBalance" to money(p.running),
                    )
                },
            ), meta = pageMeta(rows.size, page, limit))
        }
    }
}
