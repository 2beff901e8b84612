// Backend stand-in for tests and local runs: the organization's subscription (a new organization starts
// on a 14-day trial of the Basic plan), usage counted from the store against the plan's limits,
// invoices, checkout (answers a checkout URL on this machine), manual plan / invoice payment, cancel,
// reactivate. The billing side answers unpaid: checkouts and manual payments stay PENDING, never paid.
package backend

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonObject

class Subscription(
    val id: String,
    var planCode: String,
    var status: String,            // TRIAL, ACTIVE, CANCELLED, EXPIRED
    var billingCycle: String,
    var currentPeriodStart: String,
    var currentPeriodEnd: String?,
    var trialEnd: String?,
) {
    var cancelAtPeriodEnd = false
    var canceledAt: String? = null
    var cancelReason: String? = null
}

class BillingInvoice(
    val id: String,
    val invoiceNumber: String,
    val planCode: String,
    val billingCycle: String,
    val amount: Double,
    val currency: String,
    val dueDate: String,
    var provider: String?,
    var transactionId: String?,
    var status: String = "PENDING",
    val createdAt: String = nowIso(),
) {
    var submittedAt: String? = null
    var paidAt: String? = null
}

class CheckoutSession(val id: String, val invoiceId: String, val successUrl: String?, val cancelUrl: String?, val createdAt: String = nowIso())

fun Store.subscription(): Subscription = ext("subscription") {
    val start = instantOf(createdAt)
    val trialEnd = start.plus(14, ChronoUnit.DAYS).toString()
    Subscription(newId(), "BASIC", "TRIAL", "MONTHLY", start.toString(), trialEnd, trialEnd)
}

fun Store.invoices(): ArrayList<BillingInvoice> = ext("billingInvoices") { ArrayList<BillingInvoice>() }
fun Store.checkoutSessions(): ArrayList<CheckoutSession> = ext("checkoutSessions") { ArrayList<CheckoutSession>() }

object SubscriptionRoutes : RouteModule {

    val CYCLES = listOf("MONTHLY", "SIX_MONTHS", "YEARLY")

    fun plan(code: String?): Plan = PLANS.firstOrNull { it.code.equals(code, true) } ?: notFound("Plan $code")

    private fun price(p: Plan, cycle: String): Double = when (cycle) {
        "SIX_MONTHS" -> p.priceSixMonths
        "YEARLY" -> p.priceYearly
        else -> p.priceMonthly
    }

    private fun cycle(b: JsonObject): String {
        val c = b.str("billingCycle")?.trim()?.uppercase()?.takeIf { it.isNotEmpty() } ?: bad("billingCycle is required")
        if (c !in CYCLES) bad("billingCycle must be one of ${CYCLES.joinToString()}")
        return c
    }

    /** Moves a subscription past its trial or scheduled cancel when that time has come. */
    fun refresh(s: Subscription) {
        val now = Instant.now()
        val end = parseInstant(s.currentPeriodEnd)
        if (end != null && now >= end) {
            if (s.cancelAtPeriodEnd) { s.status = "CANCELLED"; s.cancelAtPeriodEnd = false; s.canceledAt = s.canceledAt ?: end.toString() }
            else if (s.status == "TRIAL" || s.status == "ACTIVE") s.status = "EXPIRED"
        }
    }

    /** The plan whose limits apply: the subscribed one while it runs, else the free one. */
    fun effectivePlan(s: Subscription): Plan = if (s.status == "TRIAL" || s.status == "ACTIVE") plan(s.planCode) else plan("FREE")

    fun subscriptionJson(store: Store, s: Subscription): JsonObject {
        refresh(s)
        return obj(
            "id" to s.id, "organizationId" to store.id, "planCode" to s.planCode, "status" to s.status,
            "billingCycle" to s.billingCycle, "currentPeriodStart" to s.currentPeriodStart, "currentPeriodEnd" to s.currentPeriodEnd,
            "cancelAtPeriodEnd" to s.cancelAtPeriodEnd, "trialEnd" to s.trialEnd, "canceledAt" to s.canceledAt,
            "cancelReason" to s.cancelReason, "plan" to planJson(plan(s.planCode)),
        )
    }

    fun invoiceJson(i: BillingInvoice): JsonObject = obj(
        "id" to i.id, "invoiceNumber" to i.invoiceNumber, "planCode" to i.planCode, "planName" to PLANS.firstOrNull { it.code == i.planCode }?.name,
        "billingCycle" to i.billingCycle, "amount" to i.amount, "currency" to i.currency, "status" to i.status,
        "paidAt" to i.paidAt, "dueDate" to i.dueDate, "provider" to i.provider, "transactionId" to i.transactionId,
        "submittedAt" to i.submittedAt, "createdAt" to i.createdAt,
    )

    fun usageJson(store: Store): JsonObject {
        val s = store.subscription()
        refresh(s)
        val p = effectivePlan(s)
        val since = parseInstant(s.currentPeriodStart) ?: Instant.EPOCH
        fun metric(n: Int, limit: Int?) = mapOf("used" to n, "current" to n, "limit" to limit, "remaining" to limit?.let { (it - n).coerceAtLeast(0) })
        return obj(
            "planCode" to p.code,
            "branches" to metric(store.branches.count { it.status == "ACTIVE" }, p.maxBranches),
            "staff" to metric(store.members.count { it.status == "ACTIVE" }, p.maxStaff),
            "products" to metric(store.products.count { it.status == "ACTIVE" }, p.maxProducts),
            "transactions" to metric(store.sales.count { instantOf(it.createdAt) >= since }, p.maxTransactions),
        )
    }

    private fun newInvoice(store: Store, p: Plan, cycle: String, provider: String?, transactionId: String?): BillingInvoice {
        val amount = price(p, cycle)
        if (amount <= 0) bad("The ${p.name} plan needs no payment")
        val inv = BillingInvoice(
            store.newId(), "BINV-%06d".format(store.next("billingInvoice")), p.code, cycle, amount, p.currency,
            LocalDate.now(ZoneOffset.UTC).plusDays(7).toString(), provider, transactionId,
        )
        store.invoices() += inv
        return inv
    }

    private fun session(req: Req, store: Store, inv: BillingInvoice, b: JsonObject): JsonObject {
        val cs = CheckoutSession("cs_" + newUuid().replace("-", ""), inv.id, b.str("successUrl"), b.str("cancelUrl"))
        store.checkoutSessions() += cs
        inv.provider = "PERPAY"
        return obj(
            "checkoutUrl" to "https://127.0.0.1:${req.server.port}/api/v1/billing/checkout/${cs.id}",
            "sessionId" to cs.id, "invoiceId" to inv.id, "invoiceNumber" to inv.invoiceNumber,
            "amount" to inv.amount, "currency" to inv.currency,
        )
    }

    /** A manual payment's provider and transaction id (checked: known provider, id unused). */
    private fun manual(store: Store, b: JsonObject): Pair<String, String> {
        val provider = (b.str("provider") ?: b.str("paymentProvider"))?.trim()?.uppercase()?.takeIf { it.isNotEmpty() } ?: bad("provider is required")
        if (provider !in listOf("BKASH", "NAGAD", "ROCKET", "MANUAL", "BANK")) bad("Unknown payment provider $provider")
        val txn = b.str("transactionId")?.trim()?.takeIf { it.length >= 4 } ?: bad("transactionId must be at least 4 characters")
        if (store.invoices().any { it.transactionId.equals(txn, true) }) fail(409, "Transaction id $txn was already submitted")
        return provider to txn
    }

    private fun invoiceOf(req: Req, store: Store): BillingInvoice {
        val inv = store.invoices().firstOrNull { it.id == req.path("invoiceId") } ?: notFound("Invoice")
        if (inv.status != "PENDING" && inv.status != "FAILED") bad("Invoice ${inv.invoiceNumber} is ${inv.status.lowercase()}")
        return inv
    }

    override fun register(r: Router) {
        r.get("organizations/{orgId}/subscription") { req ->
            val store = req.org()
            val sub = subscriptionJson(store, store.subscription())
            ok(JsonObject(sub + mapOf("subscription" to sub, "usage" to usageJson(store))))
        }

        r.get("organizations/{orgId}/subscription/usage") { req -> ok(usageJson(req.org())) }

        r.get("organizations/{orgId}/subscription/invoices") { req ->
            val store = req.org()
            ok(store.invoices().asReversed().map { invoiceJson(it) })
        }

        r.post("organizations/{orgId}/subscription/checkout") { req ->
            val store = req.org()
            val p = plan(req.strOrNull("planCode") ?: bad("planCode is required"))
            val inv = newInvoice(store, p, cycle(req.body), null, null)
            Reply(201, ok(session(req, store, inv, req.body), "Checkout started; the invoice stays pending until the payment is confirmed"))
        }

        r.post("organizations/{orgId}/subscription/invoices/{invoiceId}/checkout") { req ->
            val store = req.org()
            val inv = invoiceOf(req, store)
            Reply(201, ok(session(req, store, inv, req.body), "Checkout started; the invoice stays pending until the payment is confirmed"))
        }

        r.post("organizations/{orgId}/subscription/change-plan") { req ->
            val store = req.org()
            val p = plan(req.strOrNull("planCode") ?: bad("planCode is required"))
            val c = cycle(req.body)
            val (provider, txn) = manual(store, req.body)
            val inv = newInvoice(store, p, c, provider, txn)
            inv.submittedAt = nowIso()
            ok(invoiceJson(inv), "Payment submitted; the invoice stays pending until it is verified")
        }

        r.post("organizations/{orgId}/subscription/invoices/{invoiceId}/pay") { req ->
            val store = req.org()
            val inv = invoiceOf(req, store)
            val (provider, txn) = manual(store, req.body)
            inv.provider = provider; inv.transactionId = txn; inv.submittedAt = nowIso(); inv.status = "PENDING"
            ok(invoiceJson(inv), "Payment submitted; the invoice stays pending until it is verified")
        }

        r.post("organizations/{orgId}/subscription/cancel") { req ->
            val store = req.org()
            val s = store.subscription()
            refresh(s)
            if (s.status != "ACTIVE" && s.status != "TRIAL") bad("The subscription is ${s.status.lowercase()}")
            if (s.planCode == "FREE") bad("The free plan can't be cancelled")
            if (s.cancelAtPeriodEnd) bad("Cancellation is already scheduled")
            val b = req.body
            val atEnd = b.bool("cancelAtCycleEnd") ?: b.bool("cancelAtPeriodEnd") ?: b.bool("immediately")?.not() ?: true
            s.cancelReason = b.str("reason")?.takeIf { it.isNotBlank() }
            if (atEnd) s.cancelAtPeriodEnd = true
            else { s.status = "CANCELLED"; s.canceledAt = nowIso() }
            ok(subscriptionJson(store, s), if (atEnd) "The subscription ends at the end of the period" else "Subscription cancelled")
        }

        r.post("organizations/{orgId}/subscription/reactivate") { req ->
            val store = req.org()
            val s = store.subscription()
            refresh(s)
            val end = parseInstant(s.currentPeriodEnd)
            when {
                s.cancelAtPeriodEnd -> s.cancelAtPeriodEnd = false
                s.status == "CANCELLED" && end != null && end > Instant.now() -> {
                    s.status = if (parseInstant(s.trialEnd)?.let { it > Instant.now() } == true) "TRIAL" else "ACTIVE"
                    s.canceledAt = null
                }
                else -> bad("Nothing to reactivate; choose a plan to pay for")
            }
            s.cancelReason = null
            ok(subscriptionJson(store, s), "Subscription reactivated")
        }

        // The checkout page the app opens: the provider is not reachable from here, so it only tells so.
        r.get("billing/checkout/{sessionId}", auth = false) { req ->
            val id = req.path("sessionId")
            val store = req.db.orgs.values.firstOrNull { st -> st.checkoutSessions().any { it.id == id } } ?: notFound("Checkout session")
            val cs = store.checkoutSessions().first { it.id == id }
            val inv = store.invoices().first { it.id == cs.invoiceId }
            ok(obj(
                "sessionId" to cs.id, "invoiceNumber" to inv.invoiceNumber, "amount" to inv.amount, "currency" to inv.currency,
                "status" to inv.status, "message" to "The payment provider is not reachable from this machine; the invoice stays unpaid.",
            ))
        }
    }
}
