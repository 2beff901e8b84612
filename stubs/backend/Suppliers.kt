// Backend stand-in for tests and local runs: suppliers (create, list / search / status, get, edit,
// archive, restore) and the supplier khata (opening balance, purchases, payments, running balance),
// read from the accounts payable lines of the journal.
package backend

import kotlinx.serialization.json.JsonObject

class Supplier(
    val id: String,
    val supplierCode: String,
    var name: String,
    var phone: String?,
    var email: String?,
    var contactPerson: String?,
    var address: String?,
    val openingBalance: Double,
    var notes: String?,
    var status: String = "ACTIVE",
    val createdAt: String = nowIso(),
    var updatedAt: String = nowIso(),
)

fun Store.suppliers(): ArrayList<Supplier> = ext("suppliers") { ArrayList<Supplier>() }
fun Store.supplier(id: String): Supplier = suppliers().firstOrNull { it.id == id } ?: notFound("Supplier")

/** What the organization owes the supplier now (credit balance of its payable lines). */
fun Store.supplierDue(s: Supplier): Double = partyLedger(s.id, Acc.PAYABLE, debitNormal = false).lastOrNull()?.running ?: 0.0

object SupplierRoutes : RouteModule {

    fun supplierJson(store: Store, s: Supplier): JsonObject {
        val due = store.supplierDue(s)
        return obj(
            "id" to s.id, "organizationId" to store.id, "supplierCode" to s.supplierCode, "code" to s.supplierCode,
            "name" to s.name, "phone" to s.phone, "email" to s.email, "contactPerson" to s.contactPerson,
            "address" to s.address, "openingBalance" to s.openingBalance, "notes" to s.notes, "status" to s.status,
            "dueAmount" to due, "balance" to due, "outstanding" to due,
            "createdAt" to s.createdAt, "updatedAt" to s.updatedAt,
        )
    }

    private fun optional(b: JsonObject, key: String): String? = b.str(key)?.trim()?.takeIf { it.isNotEmpty() }

    fun createSupplier(req: Req, store: Store, b: JsonObject): Supplier {
        val name = optional(b, "name") ?: bad("name should not be empty")
        val phone = optional(b, "phone")
        if (phone != null && store.suppliers().any { it.phone == phone && it.status == "ACTIVE" }) fail(409, "A supplier with phone $phone already exists")
        val opening = b.num("openingBalance") ?: 0.0
        if (opening < 0 || opening.isNaN()) bad("openingBalance must not be negative")
        val s = Supplier(
            store.newId(), "SUP-%04d".format(store.next("supplier")), name, phone, optional(b, "email"),
            optional(b, "contactPerson"), optional(b, "address"), round2(opening), optional(b, "notes"),
        )
        store.suppliers() += s
        // An opening balance is money already owed to the supplier: payable against capital.
        if (opening > 0) store.postJournal(
            "Opening balance of ${s.name}", listOf(Triple(Acc.CAPITAL, opening, 0.0), Triple(Acc.PAYABLE, 0.0, opening)),
            "SUPPLIER_OPENING", s.id, null, req.user.id,
        )
        return s
    }

    override fun register(r: Router) {
        r.get("organizations/{orgId}/suppliers") { req ->
            val store = req.org()
            val status = (req.q("status") ?: "ACTIVE").uppercase()
            val search = req.q("search")?.trim()
            val page = req.qInt("page", 1).coerceAtLeast(1); val limit = req.qInt("limit", 50).coerceIn(1, 500)
            val list = store.suppliers().filter { s ->
                (status == "ALL" || s.status == status) &&
                    (search.isNullOrEmpty() || listOf(s.name, s.phone, s.supplierCode, s.contactPerson, s.email).any { it?.contains(search, true) == true })
            }.sortedBy { it.name.lowercase() }
            paged(list, page, limit) { supplierJson(store, it) }
        }

        r.post("organizations/{orgId}/suppliers") { req ->
            val store = req.org()
            Reply(201, ok(supplierJson(store, createSupplier(req, store, req.body)), "Supplier created"))
        }

        r.get("organizations/{orgId}/suppliers/{supplierId}") { req ->
            val store = req.org()
            ok(supplierJson(store, store.supplier(req.path("supplierId"))))
        }

        r.patch("organizations/{orgId}/suppliers/{supplierId}") { req ->
            val store = req.org()
            val s = store.supplier(req.path("supplierId"))
            val b = req.body
            if ("name" in b) s.name = optional(b, "name") ?: bad("name should not be empty")
            if ("phone" in b) {
                val phone = optional(b, "phone")
                if (phone != null && store.suppliers().any { it !== s && it.phone == phone && it.status == "ACTIVE" }) fail(409, "A supplier with phone $phone already exists")
                s.phone = phone
            }
            if ("email" in b) s.email = optional(b, "email")
            if ("contactPerson" in b) s.contactPerson = optional(b, "contactPerson")
            if ("address" in b) s.address = optional(b, "address")
            if ("notes" in b) s.notes = optional(b, "notes")
            s.updatedAt = nowIso()
            ok(supplierJson(store, s), "Supplier updated")
        }

        r.delete("organizations/{orgId}/suppliers/{supplierId}") { req ->
            val store = req.org()
            val s = store.supplier(req.path("supplierId"))
            if (s.status == "ARCHIVED") bad("Supplier is already archived")
            s.status = "ARCHIVED"; s.updatedAt = nowIso()
            ok(supplierJson(store, s), "Supplier archived")
        }

        r.post("organizations/{orgId}/suppliers/{supplierId}/restore") { req ->
            val store = req.org()
            val s = store.supplier(req.path("supplierId"))
            if (s.status != "ARCHIVED") bad("Supplier is not archived")
            s.phone?.let { p -> if (store.suppliers().any { it !== s && it.phone == p && it.status == "ACTIVE" }) fail(409, "A supplier with phone $p already exists") }
            s.status = "ACTIVE"; s.updatedAt = nowIso()
            ok(supplierJson(store, s), "Supplier restored")
        }

        r.get("organizations/{orgId}/suppliers/{supplierId}/khata") { req ->
            val store = req.org()
            val s = store.supplier(req.path("supplierId"))
            val page = req.qInt("page", 1).coerceAtLeast(1); val limit = req.qInt("limit", 50).coerceIn(1, 500)
            val from = req.q("dateFrom"); val to = req.q("dateTo")
            val all = store.partyLedger(s.id, Acc.PAYABLE, debitNormal = false)
            val rows = all.filter { inPeriod(it.entry.date, from, to) }
            val outstanding = all.lastOrNull()?.running ?: 0.0
            ok(obj(
                "supplier" to supplierJson(store, s), "openingBalance" to s.openingBalance, "outstanding" to outstanding,
                "total" to rows.size, "page" to page, "limit" to limit,
                "transactions" to rows.pageOf(page, limit).map { p ->
                    mapOf(
                        "id" to p.line.id, "entryId" to p.entry.id, "date" to p.entry.date, "entryNumber" to p.entry.entryNumber,
                        "description" to (p.line.description ?: p.entry.description), "sourceType" to p.entry.referenceType,
                        "sourceId" to p.entry.referenceId, "account" to p.account.name,
                        "debit" to p.line.debit, "credit" to p.line.credit, "runningBalance" to p.running,
                    )
                },
            ), meta = pageMeta(rows.size, page, limit))
        }
    }
}
