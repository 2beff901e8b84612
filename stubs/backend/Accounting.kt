// Backend stand-in for tests and local runs: accounting (chart of accounts create / rename / activate,
// account balance and statement, journal list / post / reverse, trial balance), and the helpers the
// other finance routes share: amounts as text, party (customer / supplier) of a journal line.
package backend

import java.time.Instant
import java.util.Locale
import kotlinx.serialization.json.JsonObject

/** An amount as the "0.00" text some DTOs read. */
fun money(d: Double): String = String.format(Locale.ROOT, "%.2f", round2(d) + 0.0)

/** Journal reference types owned by a document (sale, purchase, payment ...): reversed by cancelling it. */
val DOCUMENT_ENTRY_TYPES = setOf(
    "SALE", "SALE_CANCEL", "SALE_RETURN", "PURCHASE", "PURCHASE_CANCEL", "PAYMENT", "EXPENSE", "EXPENSE_CANCEL",
    "LOAN", "LOAN_PAYMENT", "LOAN_DELETE", "CUSTOMER_OPENING", "SUPPLIER_OPENING", "STOCK_ADJUSTMENT", "REVERSAL",
)

/** Journal line id -> customer or supplier id, for lines posted with an explicit party (manual entries). */
fun Store.lineParty(): HashMap<String, String> = ext("journalLineParty") { HashMap<String, String>() }

/** The customer or supplier a journal entry concerns, read from the document it was posted for. */
fun Store.partyOfEntry(e: JournalEntry, depth: Int = 0): String? = when (e.referenceType) {
    "CUSTOMER_OPENING", "SUPPLIER_OPENING" -> e.referenceId
    "SALE", "SALE_CANCEL" -> sales.firstOrNull { it.id == e.referenceId }?.customerId
    "SALE_RETURN" -> sales.firstOrNull { s -> s.returns.any { it.id == e.referenceId } }?.customerId
    "PURCHASE", "PURCHASE_CANCEL" -> purchases().firstOrNull { it.id == e.referenceId }?.supplierId
    "PAYMENT" -> payments().firstOrNull { it.id == e.referenceId }?.let { it.customerId ?: it.supplierId }
    "REVERSAL" -> if (depth > 5) null else journal.firstOrNull { it.id == e.referenceId }?.let { partyOfEntry(it, depth + 1) }
    else -> null
}

fun Store.partyOfLine(e: JournalEntry, l: JournalLine): String? = lineParty()[l.id] ?: partyOfEntry(e)

/** Reverses an entry and carries the parties of its lines over to the reversal's lines. */
fun Store.reverseWithParties(entry: JournalEntry, reason: String?, userId: String?): JournalEntry {
    val rev = reverseJournal(entry, reason, userId)
    val parties = lineParty()
    entry.lines.forEachIndexed { i, l -> parties[l.id]?.let { p -> rev.lines.getOrNull(i)?.let { parties[it.id] = p } } }
    return rev
}

/** Whether an entry falls in a branch filter (entries without a branch belong to every branch). */
fun inBranch(e: JournalEntry, branchId: String?): Boolean = branchId == null || e.branchId == null || e.branchId == branchId

/** The instant of a record's date (ISO date or date-time); never null for dates written here. */
fun instantOf(s: String?): Instant = parseInstant(s) ?: Instant.EPOCH

/** Whether an ISO date-time lies in [from, to] where both are optional dates or date-times (to inclusive of its day). */
fun inPeriod(date: String?, from: String?, to: String?): Boolean {
    val t = instantOf(date)
    val f = parseInstant(from?.takeIf { it.isNotBlank() })
    val e = endOfDay(to?.takeIf { it.isNotBlank() })
    if (from != null && from.isNotBlank() && f == null) bad("Invalid date: $from")
    if (to != null && to.isNotBlank() && e == null) bad("Invalid date: $to")
    return (f == null || t >= f) && (e == null || t < e)
}

/** A party's ledger on one account: its lines in date order with a running balance (debit-normal or not). */
class PartyLine(val entry: JournalEntry, val line: JournalLine, val account: Account, val running: Double)

fun Store.partyLedger(partyId: String, accountCode: String, debitNormal: Boolean): List<PartyLine> {
    val acc = account(accountCode)
    var bal = 0.0
    val out = ArrayList<PartyLine>()
    for (e in journal.sortedWith(compareBy<JournalEntry>({ instantOf(it.date) }, { it.createdAt }))) {
        for (l in e.lines) {
            if (l.accountId != acc.id || partyOfLine(e, l) != partyId) continue
            bal = round2(bal + if (debitNormal) l.debit - l.credit else l.credit - l.debit)
            out += PartyLine(e, l, acc, bal)
        }
    }
    return out
}

object AccountingRoutes : RouteModule {

    val TYPES = listOf("ASSET", "LIABILITY", "EQUITY", "REVENUE", "EXPENSE")

    fun accountJson(store: Store, a: Account) = obj(
        "id" to a.id, "organizationId" to store.id, "code" to a.code, "name" to a.name, "type" to a.type,
        "category" to a.category, "isActive" to a.isActive, "isSystem" to a.isSystem,
        "normalBalance" to (if (a.debitNormal) "DEBIT" else "CREDIT"), "balance" to store.balanceOf(a),
        "createdAt" to a.createdAt, "updatedAt" to a.updatedAt,
    )

    fun entryJson(store: Store, e: JournalEntry): JsonObject {
        val parties = store.lineParty()
        return obj(
            "id" to e.id, "organizationId" to store.id, "branchId" to e.branchId, "entryNumber" to e.entryNumber,
            "date" to e.date, "description" to e.description, "status" to e.status,
            "sourceType" to e.referenceType, "sourceId" to e.referenceId,
            "reversedById" to e.reversedById, "reversalOfId" to e.reversalOfId,
            "totalDebit" to round2(e.lines.sumOf { it.debit }), "totalCredit" to round2(e.lines.sumOf { it.credit }),
            "createdBy" to e.userId, "createdAt" to e.createdAt,
            "lines" to e.lines.map { l ->
                val a = store.accounts.firstOrNull { it.id == l.accountId }
                val party = parties[l.id]
                mapOf(
                    "id" to l.id, "accountId" to l.accountId, "accountName" to a?.name, "accountCode" to a?.code,
                    "accountType" to a?.type, "debit" to l.debit, "credit" to l.credit, "description" to l.description,
                    "customerId" to party?.takeIf { p -> store.customers.any { it.id == p } },
                    "supplierId" to party?.takeIf { p -> store.suppliers().any { it.id == p } },
                )
            },
        )
    }

    /** Totals of an account's lines up to (before) an instant, for a branch. */
    private fun totals(store: Store, a: Account, upTo: Instant?, branchId: String?): Pair<Double, Double> {
        var d = 0.0; var c = 0.0
        for (e in store.journal) {
            if (upTo != null && instantOf(e.date) >= upTo) continue
            if (!inBranch(e, branchId)) continue
            for (l in e.lines) if (l.accountId == a.id) { d += l.debit; c += l.credit }
        }
        return round2(d) to round2(c)
    }

    /** Posts a manual entry from the request body (lines by account id or code, optional party per line). */
    fun postManual(req: Req, store: Store, b: JsonObject): JournalEntry {
        val description = b.str("description")?.trim()?.takeIf { it.isNotEmpty() } ?: bad("description should not be empty")
        val lines = req.arr("lines", b)
        if (lines.size < 2) bad("A journal entry needs at least two lines")
        val branchId = b.str("branchId")?.takeIf { it.isNotBlank() }?.let { store.branch(it).id }
        val parsed = lines.map { l ->
            val ref = l.str("accountId")?.takeIf { it.isNotBlank() } ?: l.str("accountCode")?.takeIf { it.isNotBlank() }
                ?: bad("Each line needs an accountId")
            val account = store.accounts.firstOrNull { it.id == ref } ?: store.accounts.firstOrNull { it.code == ref } ?: notFound("Account $ref")
            val debit = l.num("debit") ?: 0.0
            val credit = l.num("credit") ?: 0.0
            if (debit < 0 || credit < 0 || debit.isNaN() || credit.isNaN()) bad("Line amounts must not be negative")
            if ((debit > 0) == (credit > 0)) bad("Each line needs either a debit or a credit")
            val party = l.str("customerId")?.takeIf { it.isNotBlank() }?.let { store.customer(it).id }
                ?: l.str("supplierId")?.takeIf { it.isNotBlank() }?.let { store.supplier(it).id }
            Triple(account, Triple(debit, credit, l.str("description")), party)
        }
        val type = (b.str("sourceType")?.uppercase()?.takeIf { it.isNotBlank() } ?: "MANUAL").let { if (it in DOCUMENT_ENTRY_TYPES) "MANUAL" else it }
        val date = (b.str("date") ?: b.str("entryDate"))?.takeIf { it.isNotBlank() }?.let { parseInstant(it)?.toString() ?: bad("Invalid date: $it") } ?: nowIso()
        val entry = store.postJournal(
            description, parsed.map { (a, v, _) -> Triple(a.id, v.first, v.second) }, type, null, branchId, req.user.id, date,
            parsed.map { it.second.third },
        )
        // postJournal keeps line order (no zero lines here), so parties map line by line.
        parsed.forEachIndexed { i, p -> p.third?.let { party -> entry.lines.getOrNull(i)?.let { store.lineParty()[it.id] = party } } }
        // A manual line on the receivable / payable of a party moves that party's due.
        parsed.forEach { (a, v, party) ->
            val change = v.first - v.second
            if (party == null) return@forEach
            store.customers.firstOrNull { it.id == party }?.takeIf { a.code == Acc.RECEIVABLE }?.let { c ->
                c.due = round2(c.due + change); c.updatedAt = nowIso(); store.touch("CUSTOMER", c.id)
            }
        }
        return entry
    }

    override fun register(r: Router) {
        // ---- chart of accounts
        r.get("organizations/{orgId}/ledger/accounts") { req ->
            val store = req.org()
            val type = req.q("type")?.uppercase()
            val active = req.qBool("isActive")
            ok(store.accounts.filter { (type == null || it.type == type) && (active == null || it.isActive == active) }
                .sortedBy { it.code }.map { accountJson(store, it) })
        }

        r.post("organizations/{orgId}/ledger/accounts") { req ->
            val store = req.org()
            val code = req.str("code").trim()
            val name = req.str("name").trim()
            val type = req.strOrNull("type")?.trim()?.uppercase()?.takeIf { it.isNotEmpty() } ?: bad("type is required")
            if (type !in TYPES) bad("type must be one of ${TYPES.joinToString()}")
            if (store.accounts.any { it.code == code }) fail(409, "An account with code $code already exists")
            val category = req.strOrNull("category")?.trim()?.uppercase()?.takeIf { it.isNotEmpty() } ?: when (type) {
                "ASSET" -> "OTHER_ASSET"; "LIABILITY" -> "OTHER_LIABILITY"; "EQUITY" -> "OTHER_EQUITY"
                "REVENUE" -> "OTHER_INCOME"; else -> "GENERAL_EXPENSE"
            }
            val a = Account(store.newId(), code, name, type, category, isSystem = false)
            store.accounts += a
            Reply(201, ok(accountJson(store, a), "Account created"))
        }

        r.patch("organizations/{orgId}/ledger/accounts/{accountId}") { req ->
            val store = req.org()
            val a = store.accountById(req.path("accountId"))
            if ("name" in req.body && req.strOrNull("name") != null) {
                val n = req.strOrNull("name")!!.trim()
                if (n.isEmpty()) bad("name should not be empty")
                a.name = n
            }
            req.bool("isActive")?.let { active ->
                if (!active && a.isSystem) fail(422, "System accounts cannot be deactivated")
                a.isActive = active
            }
            req.strOrNull("category")?.trim()?.uppercase()?.takeIf { it.isNotEmpty() }?.let { a.category = it }
            a.updatedAt = nowIso()
            ok(accountJson(store, a), "Account updated")
        }

        r.get("organizations/{orgId}/ledger/accounts/{accountId}/balance") { req ->
            val store = req.org()
            val a = store.accountById(req.path("accountId"))
            val asOf = req.q("asOfDate")?.let { endOfDay(it) ?: bad("Invalid date: $it") }
            val (d, c) = totals(store, a, asOf, req.q("branchId"))
            ok(obj(
                "accountId" to a.id, "code" to a.code, "name" to a.name, "type" to a.type,
                "totalDebit" to d, "totalCredit" to c, "balance" to round2(if (a.debitNormal) d - c else c - d),
                "normalBalance" to (if (a.debitNormal) "DEBIT" else "CREDIT"),
            ))
        }

        r.get("organizations/{orgId}/ledger/accounts/{accountId}/ledger") { req ->
            val store = req.org()
            val a = store.accountById(req.path("accountId"))
            val page = req.qInt("page", 1).coerceAtLeast(1); val limit = req.qInt("limit", 50).coerceIn(1, 500)
            val from = req.q("dateFrom"); val to = req.q("dateTo"); val branchId = req.q("branchId")
            val fromAt = from?.let { parseInstant(it) ?: bad("Invalid date: $it") }
            to?.let { endOfDay(it) ?: bad("Invalid date: $it") }
            val sign = if (a.debitNormal) 1.0 else -1.0
            val (d0, c0) = if (fromAt != null) totals(store, a, fromAt, branchId) else 0.0 to 0.0
            var running = round2(sign * (d0 - c0))
            val opening = running
            val rows = ArrayList<JsonObject>()
            for (e in store.journal.sortedWith(compareBy<JournalEntry>({ instantOf(it.date) }, { it.createdAt }))) {
                if (!inBranch(e, branchId) || !inPeriod(e.date, from, to)) continue
                for (l in e.lines) {
                    if (l.accountId != a.id) continue
                    running = round2(running + sign * (l.debit - l.credit))
                    rows += obj(
                        "id" to l.id, "entryId" to e.id, "date" to e.date, "entryNumber" to e.entryNumber,
                        "description" to e.description, "lineDescription" to l.description,
                        "sourceType" to e.referenceType, "sourceId" to e.referenceId, "branchId" to e.branchId,
                        "debit" to l.debit, "credit" to l.credit, "runningBalance" to running, "status" to e.status,
                    )
                }
            }
            ok(obj(
                "account" to accountJson(store, a), "openingBalance" to opening, "closingBalance" to running,
                "total" to rows.size, "page" to page, "limit" to limit, "transactions" to rows.pageOf(page, limit),
            ), meta = pageMeta(rows.size, page, limit))
        }

        r.get("organizations/{orgId}/ledger/trial-balance") { req ->
            val store = req.org()
            val asOfText = req.q("asOfDate") ?: todayIso()
            val asOf = endOfDay(asOfText) ?: bad("Invalid date: $asOfText")
            val branchId = req.q("branchId")?.let { store.branch(it).id }
            val rows = store.accounts.sortedBy { it.code }.mapNotNull { a ->
                val (d, c) = totals(store, a, asOf, branchId)
                if (d == 0.0 && c == 0.0) null else Triple(a, d, c)
            }
            val totalDebit = round2(rows.sumOf { it.second }); val totalCredit = round2(rows.sumOf { it.third })
            val debitBalances = rows.map { (_, d, c) -> round2((d - c).coerceAtLeast(0.0)) }
            val creditBalances = rows.map { (_, d, c) -> round2((c - d).coerceAtLeast(0.0)) }
            val totalDebitBalance = round2(debitBalances.sum()); val totalCreditBalance = round2(creditBalances.sum())
            ok(obj(
                "asOfDate" to asOfText.take(10), "branchId" to branchId,
                "totalDebit" to money(totalDebit), "totalCredit" to money(totalCredit),
                "totalDebitBalance" to money(totalDebitBalance), "totalCreditBalance" to money(totalCreditBalance),
                "isBalanced" to (Math.abs(totalDebitBalance - totalCreditBalance) < 0.005), "discrepancy" to money(Math.abs(totalDebitBalance - totalCreditBalance)),
                "rows" to rows.mapIndexed { i, (a, d, c) ->
                    mapOf(
                        "accountId" to a.id, "accountCode" to a.code, "accountName" to a.name, "accountType" to a.type,
                        "totalDebit" to money(d), "totalCredit" to money(c),
                        "debitBalance" to money(debitBalances[i]), "creditBalance" to money(creditBalances[i]),
                    )
                },
            ))
        }

        // ---- journal
        r.get("organizations/{orgId}/journal-entries") { req ->
            val store = req.org()
            val page = req.qInt("page", 1).coerceAtLeast(1); val limit = req.qInt("limit", 20).coerceIn(1, 500)
            val status = req.q("status")?.uppercase(); val source = req.q("sourceType")?.uppercase()
            val from = req.q("dateFrom") ?: req.q("startDate"); val to = req.q("dateTo") ?: req.q("endDate")
            val search = req.q("search")
            val list = store.journal.asReversed().filter { e ->
                (status == null || e.status == status) && (source == null || e.referenceType == source) &&
                    inBranch(e, req.q("branchId")) && inPeriod(e.date, from, to) &&
                    (search == null || e.entryNumber.contains(search, true) || e.description?.contains(search, true) == true)
            }
            ok(obj("total" to list.size, "page" to page, "limit" to limit,
                "entries" to list.pageOf(page, limit).map { entryJson(store, it) }), meta = pageMeta(list.size, page, limit))
        }

        r.get("organizations/{orgId}/journal-entries/{entryId}") { req ->
            val store = req.org()
            ok(entryJson(store, store.journal.firstOrNull { it.id == req.path("entryId") } ?: notFound("Journal entry")))
        }

        r.post("organizations/{orgId}/journal-entries") { req ->
            val store = req.org()
            val b = req.body
            Reply(201, store.once("journal", b.str("idempotencyKey")) { ok(entryJson(store, postManual(req, store, b)), "Journal entry posted") })
        }

        r.post("organizations/{orgId}/journal-entries/{entryId}/reverse") { req ->
            val store = req.org()
            val e = store.journal.firstOrNull { it.id == req.path("entryId") } ?: notFound("Journal entry")
            val reason = req.strOrNull("reason")?.trim()?.takeIf { it.isNotEmpty() } ?: bad("reason should not be empty")
            if (e.status != "POSTED") bad("Only a posted entry can be reversed (status ${e.status})")
            if (e.referenceType in DOCUMENT_ENTRY_TYPES) fail(422, "This entry belongs to a ${e.referenceType!!.lowercase().replace('_', ' ')}; cancel that instead")
            val rev = store.reverseWithParties(e, reason, req.user.id)
            // Undo what the reversed lines did to customers' dues.
            rev.lines.forEach { l ->
                val party = store.lineParty()[l.id] ?: return@forEach
                if (store.accounts.firstOrNull { it.id == l.accountId }?.code != Acc.RECEIVABLE) return@forEach
                store.customers.firstOrNull { it.id == party }?.let { c -> c.due = round2(c.due + l.debit - l.credit); c.updatedAt = nowIso(); store.touch("CUSTOMER", c.id) }
            }
            ok(entryJson(store, rev), "Journal entry reversed")
        }
    }
}
