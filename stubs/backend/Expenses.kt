// Backend stand-in for tests and local runs: expense categories (each tied to an expense account;
// create, edit, activate / deactivate) and expenses (recorded from a payment account, list with
// filters, cancel). Each expense posts its journal entry; a cancel posts the reversal.
package backend

import kotlinx.serialization.json.JsonObject

class ExpenseCategory(
    val id: String,
    var name: String,
    var code: String,
    var description: String?,
    var expenseAccountId: String,
    var isActive: Boolean = true,
    val createdAt: String = nowIso(),
    var updatedAt: String = nowIso(),
)

class Expense(
    val id: String,
    val expenseNumber: String,
    val branchId: String,
    val categoryId: String,
    val amount: Double,
    val paymentMethod: String,
    val paymentAccountId: String,
    val reference: String?,
    val note: String?,
    val expenseDate: String,
    val idempotencyKey: String?,
    val userId: String?,
    var status: String = "COMPLETED",
    val createdAt: String = nowIso(),
    var updatedAt: String = nowIso(),
) {
    var journalEntryId: String? = null
    var cancelReason: String? = null
    var cancelledAt: String? = null
}

fun Store.expenseCategories(): ArrayList<ExpenseCategory> = ext("expenseCategories") { ArrayList<ExpenseCategory>() }
fun Store.expenses(): ArrayList<Expense> = ext("expenses") { ArrayList<Expense>() }

object ExpenseRoutes : RouteModule {

    fun categoryJson(store: Store, c: ExpenseCategory): JsonObject {
        val a = store.accounts.firstOrNull { it.id == c.expenseAccountId }
        return obj(
            "id" to c.id, "organizationId" to store.id, "name" to c.name, "code" to c.code, "description" to c.description,
            "accountId" to c.expenseAccountId, "expenseAccountId" to c.expenseAccountId,
            "expenseAccountName" to a?.name, "expenseAccount" to a?.let { mapOf("id" to it.id, "code" to it.code, "name" to it.name) },
            "isActive" to c.isActive, "createdAt" to c.createdAt, "updatedAt" to c.updatedAt,
        )
    }

    fun expenseJson(store: Store, e: Expense): JsonObject {
        val cat = store.expenseCategories().firstOrNull { it.id == e.categoryId }
        val branch = store.branches.firstOrNull { it.id == e.branchId }
        val acc = store.accounts.firstOrNull { it.id == e.paymentAccountId }
        return obj(
            "id" to e.id, "expenseNumber" to e.expenseNumber, "organizationId" to store.id, "branchId" to e.branchId,
            "categoryId" to e.categoryId, "amount" to money(e.amount), "paymentMethod" to e.paymentMethod,
            "paymentAccountId" to e.paymentAccountId, "status" to e.status, "reference" to e.reference, "note" to e.note,
            "expenseDate" to e.expenseDate, "idempotencyKey" to e.idempotencyKey, "journalEntryId" to e.journalEntryId,
            "cancelReason" to e.cancelReason, "cancelledAt" to e.cancelledAt, "createdBy" to e.userId,
            "createdAt" to e.createdAt, "updatedAt" to e.updatedAt,
            "category" to cat?.let { categoryJson(store, it) },
            "branch" to branch?.let { mapOf("id" to it.id, "name" to it.name) },
            "paymentAccount" to acc?.let { mapOf("id" to it.id, "code" to it.code, "name" to it.name) },
        )
    }

    private fun expenseAccount(store: Store, id: String): Account {
        val a = store.accounts.firstOrNull { it.id == id } ?: store.accounts.firstOrNull { it.code == id } ?: notFound("Expense account")
        if (a.type != "EXPENSE") bad("Account ${a.code} ${a.name} is not an expense account")
        if (!a.isActive) bad("Account ${a.code} ${a.name} is inactive")
        return a
    }

    fun createExpense(req: Req, store: Store, b: JsonObject): Expense {
        val key = b.str("idempotencyKey")?.takeIf { it.isNotBlank() }
        if (key != null) store.expenses().firstOrNull { it.idempotencyKey == key }?.let { return it }
        val branch = store.branch(b.str("branchId")?.takeIf { it.isNotBlank() })
        if (branch.status != "ACTIVE") bad("Branch ${branch.name} is archived")
        val cat = store.expenseCategories().firstOrNull { it.id == b.str("categoryId") } ?: notFound("Expense category")
        if (!cat.isActive) bad("Expense category ${cat.name} is inactive")
        val amount = b.num("amount") ?: bad("amount is required")
        if (amount.isNaN() || round2(amount) <= 0) bad("amount must be a positive number")
        val method = b.str("paymentMethod")?.trim()?.uppercase()?.takeIf { it.isNotEmpty() } ?: "CASH"
        val payAccount = b.str("paymentAccountId")?.takeIf { it.isNotBlank() }?.let { store.accountById(it) } ?: store.paymentAccount(method)
        if (payAccount.type != "ASSET") bad("Account ${payAccount.code} ${payAccount.name} can't pay an expense")
        val dateText = b.str("expenseDate")?.takeIf { it.isNotBlank() }
        val date = dateText?.let { parseInstant(it) ?: bad("Invalid date: $it") }?.toString() ?: nowIso()
        val e = Expense(
            store.newId(), "EXP-%06d".format(store.next("expense")), branch.id, cat.id, round2(amount), method, payAccount.id,
            b.str("reference")?.takeIf { it.isNotBlank() }, b.str("note")?.takeIf { it.isNotBlank() }, date, key, req.user.id,
        )
        val entry = store.postJournal(
            "Expense ${e.expenseNumber}: ${cat.name}" + (e.note?.let { " ($it)" } ?: ""),
            listOf(Triple(cat.expenseAccountId, e.amount, 0.0), Triple(payAccount.id, 0.0, e.amount)),
            "EXPENSE", e.id, branch.id, req.user.id, date,
        )
        e.journalEntryId = entry.id
        store.expenses() += e
        return e
    }

    override fun register(r: Router) {
        r.get("organizations/{orgId}/expenses/categories") { req ->
            val store = req.org()
            val active = req.qBool("isActive")
            ok(store.expenseCategories().filter { active == null || it.isActive == active }.sortedBy { it.name.lowercase() }.map { categoryJson(store, it) })
        }

        r.post("organizations/{orgId}/expenses/categories") { req ->
            val store = req.org()
            val name = req.strOrNull("name")?.trim()?.takeIf { it.isNotEmpty() } ?: bad("name should not be empty")
            val code = req.strOrNull("code")?.trim()?.uppercase()?.takeIf { it.isNotEmpty() } ?: bad("code should not be empty")
            if (store.expenseCategories().any { it.code == code }) fail(409, "An expense category with code $code already exists")
            if (store.expenseCategories().any { it.name.equals(name, true) }) fail(409, "Expense category '$name' already exists")
            val accountId = req.strOrNull("expenseAccountId") ?: req.strOrNull("accountId") ?: bad("expenseAccountId is required")
            val a = expenseAccount(store, accountId)
            val c = ExpenseCategory(store.newId(), name, code, req.strOrNull("description")?.takeIf { it.isNotBlank() }, a.id, req.bool("isActive") ?: true)
            store.expenseCategories() += c
            Reply(201, ok(categoryJson(store, c), "Expense category created"))
        }

        r.patch("organizations/{orgId}/expenses/categories/{categoryId}") { req ->
            val store = req.org()
            val c = store.expenseCategories().firstOrNull { it.id == req.path("categoryId") } ?: notFound("Expense category")
            req.strOrNull("name")?.trim()?.let { n ->
                if (n.isEmpty()) bad("name should not be empty")
                if (store.expenseCategories().any { it !== c && it.name.equals(n, true) }) fail(409, "Expense category '$n' already exists")
                c.name = n
            }
            req.strOrNull("code")?.trim()?.uppercase()?.let { code ->
                if (code.isEmpty()) bad("code should not be empty")
                if (store.expenseCategories().any { it !== c && it.code == code }) fail(409, "An expense category with code $code already exists")
                c.code = code
            }
            if ("description" in req.body) c.description = req.strOrNull("description")?.takeIf { it.isNotBlank() }
            (req.strOrNull("expenseAccountId") ?: req.strOrNull("accountId"))?.let { c.expenseAccountId = expenseAccount(store, it).id }
            req.bool("isActive")?.let { c.isActive = it }
            c.updatedAt = nowIso()
            ok(categoryJson(store, c), "Expense category updated")
        }

        r.get("organizations/{orgId}/expenses") { req ->
            val store = req.org()
            val page = req.qInt("page", 1).coerceAtLeast(1); val limit = req.qInt("limit", 20).coerceIn(1, 500)
            val categoryId = req.q("categoryId"); val branchId = req.q("branchId"); val status = req.q("status")?.uppercase()
            val from = req.q("dateFrom") ?: req.q("startDate"); val to = req.q("dateTo") ?: req.q("endDate")
            val list = store.expenses().sortedWith(compareByDescending<Expense> { instantOf(it.expenseDate) }.thenByDescending { it.createdAt }).filter { e ->
                (categoryId == null || e.categoryId == categoryId) && (branchId == null || e.branchId == branchId) &&
                    (status == null || e.status == status) && inPeriod(e.expenseDate, from, to)
            }
            val meta = pageMeta(list.size, page, limit)
            ok(obj(
                "expenses" to list.pageOf(page, limit).map { expenseJson(store, it) },
                "total" to list.size, "page" to page, "limit" to limit,
                "totalAmount" to money(list.filter { it.status == "COMPLETED" }.sumOf { it.amount }),
            ), meta = meta)
        }

        r.post("organizations/{orgId}/expenses") { req ->
            val store = req.org()
            Reply(201, ok(expenseJson(store, createExpense(req, store, req.body)), "Expense recorded"))
        }

        r.get("organizations/{orgId}/expenses/{expenseId}") { req ->
            val store = req.org()
            ok(expenseJson(store, store.expenses().firstOrNull { it.id == req.path("expenseId") } ?: notFound("Expense")))
        }

        r.post("organizations/{orgId}/expenses/{expenseId}/cancel") { req ->
            val store = req.org()
            val e = store.expenses().firstOrNull { it.id == req.path("expenseId") } ?: notFound("Expense")
            if (e.status != "COMPLETED") bad("Only a completed expense can be cancelled (status ${e.status})")
            val reason = req.strOrNull("reason")?.trim()?.takeIf { it.isNotEmpty() }
            val cat = store.expenseCategories().firstOrNull { it.id == e.categoryId }
            store.postJournal(
                "Cancelled expense ${e.expenseNumber}" + (reason?.let { ": $it" } ?: ""),
                listOf(Triple(e.paymentAccountId, e.amount, 0.0), Triple(cat?.expenseAccountId ?: Acc.EXPENSES, 0.0, e.amount)),
                "EXPENSE_CANCEL", e.id, e.branchId, req.user.id, e.expenseDate,
            )
            e.status = "CANCELLED"; e.cancelReason = reason; e.cancelledAt = nowIso(); e.updatedAt = nowIso()
            ok(expenseJson(store, e), "Expense cancelled")
        }
    }
}
