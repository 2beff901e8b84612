// Backend stand-in for tests and local runs: the in-memory store (users and sessions server-wide, one
// Store per organization) and the journal every money-moving record posts to.
package backend

import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

fun nowIso(): String = Instant.now().toString()
fun todayIso(): String = LocalDate.now(ZoneOffset.UTC).toString()
fun newUuid(): String = UUID.randomUUID().toString()

/** The instant of an ISO date or date-time string (a bare date is its start, UTC). */
fun parseInstant(s: String?): Instant? {
    if (s.isNullOrBlank()) return null
    return runCatching { Instant.parse(s) }.getOrNull()
        ?: runCatching { LocalDate.parse(s.take(10)).atStartOfDay().toInstant(ZoneOffset.UTC) }.getOrNull()
}

/** The first instant after the day of an ISO date (for inclusive "to" filters on a bare date). */
fun endOfDay(s: String?): Instant? {
    if (s.isNullOrBlank()) return null
    if (s.length <= 10) return runCatching { LocalDate.parse(s).plusDays(1).atStartOfDay().toInstant(ZoneOffset.UTC) }.getOrNull()
    return parseInstant(s)
}

fun hashPassword(password: String): String =
    MessageDigest.getInstance("SHA-256").digest(("stand-in:" + password).toByteArray()).joinToString("") { "%02x".format(it) }

/** HMAC-SHA256 JWTs signed with a key made at start. */
object Jwt {
    private val key = ByteArray(32).also { java.security.SecureRandom().nextBytes(it) }
    private val enc = Base64.getUrlEncoder().withoutPadding()

    private fun sign(data: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        return enc.encodeToString(mac.doFinal(data.toByteArray()))
    }

    fun issue(userId: String, email: String, sessionId: String, ttlSeconds: Long): String {
        val now = System.currentTimeMillis() / 1000
        val header = enc.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val payload = enc.encodeToString(
            obj("sub" to userId, "email" to email, "sessionId" to sessionId, "iat" to now, "exp" to now + ttlSeconds)
                .toString().toByteArray()
        )
        return "$header.$payload.${sign("$header.$payload")}"
    }

    /** The claims of a token signed here, or null. */
    fun verify(token: String): JsonObject? {
        val parts = token.split('.')
        if (parts.size != 3) return null
        if (sign("${parts[0]}.${parts[1]}") != parts[2]) return null
        return runCatching {
            Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(parts[1]))) as JsonObject
        }.getOrNull()
    }
}

class User(
    val id: String,
    var name: String,
    val email: String,
    var passwordHash: String?,
    var emailVerifiedAt: String? = null,
    var status: String = "PENDING_VERIFICATION",
    val createdAt: String = nowIso(),
)

class Session(
    val id: String,
    val userId: String,
    var refreshToken: String,
    var revoked: Boolean = false,
    val createdAt: String = nowIso(),
)

/** An e-mail code (registration OTP or password reset) with its expiry. */
class Code(val code: String, val purpose: String, val expiresAt: Long, var used: Boolean = false)

class Notification(
    val id: String,
    val userId: String?,
    val organizationId: String,
    val type: String,
    val title: String,
    val message: String,
    val entityType: String?,
    val entityId: String?,
    var isRead: Boolean = false,
    val createdAt: String = nowIso(),
)

/** Server-wide state: users, sessions, codes, and one Store per organization. */
class Db {
    val users = LinkedHashMap<String, User>()
    val sessions = HashMap<String, Session>()
    val orgs = LinkedHashMap<String, Store>()
    val codes = HashMap<String, Code>()            // key: "$purpose:$email"
    val resetTokens = HashMap<String, String>()    // reset token -> email
    val lastCodeByEmail = HashMap<String, String>()
    val notifications = ArrayList<Notification>()
    /** Answers replayed for an Idempotency-Key header ("user:method:path:key" -> answer). */
    val idempotentReplies = HashMap<String, Any?>()

    fun newId(): String = newUuid()
    fun userByEmail(email: String): User? = users.values.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }
}

// ---- per-organization records ------------------------------------------------------------------

class Role(val id: String, val name: String, val description: String?, val isSystem: Boolean)

class Member(
    val id: String,
    val userId: String,
    var roleId: String,
    var status: String = "ACTIVE",
    val joinedAt: String = nowIso(),
)

class Branch(
    val id: String,
    var name: String,
    var code: String?,
    var address: String?,
    var phone: String?,
    var isDefault: Boolean,
    var email: String? = null,
    var status: String = "ACTIVE",
    val createdAt: String = nowIso(),
    var updatedAt: String = nowIso(),
)

class Category(
    val id: String,
    var name: String,
    var slug: String,
    var description: String?,
    var parentId: String?,
    var status: String = "ACTIVE",
    val createdAt: String = nowIso(),
    var updatedAt: String = nowIso(),
)

class Product(
    val id: String,
    var name: String,
    var sku: String?,
    var barcode: String?,
    var categoryId: String?,
    var unit: String?,
    var description: String?,
    var costPrice: Double,         // the app's purchasePrice
    var sellingPrice: Double,
    var reorderLevel: Double,      // the app's minStock
    var status: String = "ACTIVE",
    val createdAt: String = nowIso(),
    var updatedAt: String = nowIso(),
) {
    /** Quantity on hand per branch id. */
    val stock = LinkedHashMap<String, Double>()
    var brand: String? = null
    var taxRate: Double = 0.0
    fun totalStock(): Double = stock.values.sum()
}

class Customer(
    val id: String,
    val customerCode: String,
    var name: String,
    var phone: String?,
    var alternatePhone: String?,
    var email: String?,
    var address: String?,
    var openingBalance: Double,
    var creditLimit: Double,
    var notes: String?,
    var branchId: String?,
    var status: String = "ACTIVE",
    val createdAt: String = nowIso(),
    var updatedAt: String = nowIso(),
) {
    /** What the customer owes now: opening balance + unpaid sales - payments - returns settled to due. */
    var due: Double = openingBalance
}

class Movement(
    val id: String,
    val productId: String,
    val branchId: String,
    val movementType: String,      // STOCK_IN, STOCK_OUT, ADJUSTMENT, SALE, SALE_RETURN, SALE_CANCEL, TRANSFER_IN, TRANSFER_OUT, PURCHASE, PURCHASE_CANCEL
    val quantity: Double,          // signed change
    val balanceAfter: Double,
    val unitCost: Double?,
    val referenceType: String?,
    val referenceId: String?,
    val note: String?,
    val userId: String?,
    val createdAt: String = nowIso(),
)

class SaleItem(
    val id: String,
    val productId: String,
    val productName: String,
    val quantity: Double,
    val unitPrice: Double,
    val discountAmount: Double,
    val taxAmount: Double,
    val lineTotal: Double,
    val unitCost: Double,
    var returnedQuantity: Double = 0.0,
)

class SaleReturn(
    val id: String,
    val returnNumber: String,
    val items: List<Pair<String, Double>>, // saleItemId to quantity
    val amount: Double,
    val refundAmount: Double,
    val dueReduction: Double,
    val settlement: String,
    val reason: String?,
    val createdAt: String = nowIso(),
)

class Sale(
    val id: String,
    val saleNumber: String,
    val invoiceNumber: String,
    val branchId: String,
    val customerId: String?,
    var status: String,
    val items: List<SaleItem>,
    val subtotal: Double,
    val discountAmount: Double,
    val taxAmount: Double,
    val totalAmount: Double,
    var paidAmount: Double,
    val paymentMethod: String?,
    val note: String?,
    val idempotencyKey: String?,
    val userId: String?,
    val createdAt: String = nowIso(),
    var updatedAt: String = nowIso(),
) {
    val completedAt: String? = createdAt
    val returns = ArrayList<SaleReturn>()
    var cancelReason: String? = null
    var returnedAmount: Double = 0.0
    /** What is still unpaid on this sale (total - returns - paid, never below zero). */
    val dueAmount: Double get() = (totalAmount - returnedAmount - paidAmount).coerceAtLeast(0.0)
}

// ---- chart of accounts and journal ---------------------------------------------------------------

/** Codes of the system accounts seeded in every organization. */
object Acc {
    const val CASH = "1000"
    const val BANK = "1010"
    const val MOBILE = "1020"
    const val RECEIVABLE = "1100"
    const val INVENTORY = "1200"
    const val PAYABLE = "2000"
    const val LOANS = "2100"
    const val TAX = "2200"
    const val CAPITAL = "3000"
    const val RETAINED = "3100"
    const val SALES = "4000"
    const val SALES_RETURNS = "4100"
    const val OTHER_INCOME = "4200"
    const val COGS = "5000"
    const val EXPENSES = "6000"
    const val RENT = "6100"
    const val SALARIES = "6200"
    const val UTILITIES = "6300"
    const val INTEREST = "6400"
    const val INVENTORY_LOSS = "6500"
}

class Account(
    val id: String,
    val code: String,
    var name: String,
    val type: String,      // ASSET, LIABILITY, EQUITY, REVENUE, EXPENSE
    var category: String,  // CASH, BANK, ACCOUNTS_RECEIVABLE, INVENTORY, ACCOUNTS_PAYABLE, OWNER_EQUITY, SALES_REVENUE, GENERAL_EXPENSE, COST_OF_GOODS_SOLD, ...
    val isSystem: Boolean,
    var isActive: Boolean = true,
    val createdAt: String = nowIso(),
    var updatedAt: String = nowIso(),
) {
    /** Debit-normal (assets, expenses) or credit-normal (liabilities, equity, revenue). */
    val debitNormal: Boolean get() = type == "ASSET" || type == "EXPENSE"
}

class JournalLine(val id: String, val accountId: String, val debit: Double, val credit: Double, val description: String?)

class JournalEntry(
    val id: String,
    val entryNumber: String,
    val date: String,              // ISO instant of the business date
    val description: String?,
    val referenceType: String?,    // SALE, SALE_RETURN, SALE_CANCEL, PURCHASE, PAYMENT, EXPENSE, LOAN, MANUAL, REVERSAL, ...
    val referenceId: String?,
    val branchId: String?,
    val lines: List<JournalLine>,
    val userId: String?,
    var status: String = "POSTED", // POSTED or REVERSED
    val createdAt: String = nowIso(),
) {
    var reversedById: String? = null
    var reversalOfId: String? = null
    val total: Double get() = lines.sumOf { it.debit }
}

/** One organization's data. */
class Store(
    val id: String,
    var name: String,
    var slug: String,
    val ownerId: String,
    var status: String = "ACTIVE",
    val createdAt: String = nowIso(),
    var updatedAt: String = nowIso(),
) {
    val roles = ArrayList<Role>()
    val members = ArrayList<Member>()
    val branches = ArrayList<Branch>()
    val categories = ArrayList<Category>()
    val products = ArrayList<Product>()
    val customers = ArrayList<Customer>()
    val movements = ArrayList<Movement>()
    val sales = ArrayList<Sale>()
    val accounts = ArrayList<Account>()
    val journal = ArrayList<JournalEntry>()
    /** Sync: the change sequence number of each changed record ("PRODUCT:id" -> seq), for download. */
    val changes = LinkedHashMap<String, Long>()
    var changeSeq = 0L
    /** Sync: server ids of records created by upload ("PRODUCT:clientId" -> server id). */
    val syncClientIds = HashMap<String, String>()
    /** Room for other parts' records: store.ext("suppliers") { ArrayList<Supplier>() }. */
    val ext = HashMap<String, Any>()
    private val counters = HashMap<String, Int>()
    /** Answers already given to requests with an idempotencyKey ("scope:key" -> answer). */
    val idempotent = HashMap<String, kotlinx.serialization.json.JsonElement>()

    /** Runs block once per idempotency key (null key: always) and answers the first result again. */
    fun once(scope: String, key: String?, block: () -> kotlinx.serialization.json.JsonElement): kotlinx.serialization.json.JsonElement {
        if (key.isNullOrBlank()) return block()
        return idempotent["$scope:$key"] ?: block().also { idempotent["$scope:$key"] = it }
    }

    fun newId(): String = newUuid()

    /** The next number in a named sequence, from 1. */
    fun next(seq: String): Int = (counters[seq] ?: 0).plus(1).also { counters[seq] = it }

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> ext(key: String, init: () -> T): T = ext.getOrPut(key, init) as T

    fun defaultBranch(): Branch = branches.first { it.isDefault }
    fun branch(id: String?): Branch = if (id.isNullOrBlank()) defaultBranch() else branches.firstOrNull { it.id == id } ?: notFound("Branch")
    fun product(id: String): Product = products.firstOrNull { it.id == id } ?: notFound("Product")
    fun customer(id: String): Customer = customers.firstOrNull { it.id == id } ?: notFound("Customer")
    fun sale(id: String): Sale = sales.firstOrNull { it.id == id } ?: notFound("Sale")
    fun role(id: String): Role? = roles.firstOrNull { it.id == id }

    /** The account with that code (system accounts: Acc.*). */
    fun account(code: String): Account = accounts.firstOrNull { it.code == code } ?: notFound("Account $code")
    fun accountById(id: String): Account = accounts.firstOrNull { it.id == id } ?: notFound("Account")

    /** Marks a record changed now, for sync download. */
    fun touch(entityType: String, id: String) { changes.remove("$entityType:$id"); changes["$entityType:$id"] = ++changeSeq }

    /** Changes a product's stock in a branch and records the movement; returns the movement. */
    fun moveStock(
        product: Product, branchId: String, change: Double, type: String, userId: String?,
        referenceType: String? = null, referenceId: String? = null, note: String? = null, unitCost: Double? = null,
    ): Movement {
        val after = (product.stock[branchId] ?: 0.0) + change
        product.stock[branchId] = after
        product.updatedAt = nowIso()
        touch("PRODUCT", product.id)
        val m = Movement(newId(), product.id, branchId, type, change, after, unitCost ?: product.costPrice, referenceType, referenceId, note, userId)
        movements += m
        return m
    }

    /**
     * Records a balanced journal entry. Lines are (account code or id, debit, credit); zero lines
     * are dropped. Throws 400 when debits and credits differ or an account is inactive.
     */
    fun postJournal(
        description: String?,
        lines: List<Triple<String, Double, Double>>,
        referenceType: String? = null,
        referenceId: String? = null,
        branchId: String? = null,
        userId: String? = null,
        date: String = nowIso(),
        lineDescriptions: List<String?> = emptyList(),
    ): JournalEntry {
        val kept = lines.mapIndexedNotNull { i, (acc, d, c) ->
            val dr = round2(d); val cr = round2(c)
            if (dr == 0.0 && cr == 0.0) null else {
                val account = accounts.firstOrNull { it.code == acc } ?: accounts.firstOrNull { it.id == acc } ?: bad("Unknown account $acc")
                if (!account.isActive) bad("Account ${account.code} ${account.name} is inactive")
                if (dr < 0 || cr < 0) bad("Negative journal amounts")
                JournalLine(newId(), account.id, dr, cr, lineDescriptions.getOrNull(i))
            }
        }
        if (kept.isEmpty()) bad("A journal entry needs at least one line")
        val dr = round2(kept.sumOf { it.debit }); val cr = round2(kept.sumOf { it.credit })
        if (Math.abs(dr - cr) > 0.005) bad("Journal entry is not balanced: debit $dr, credit $cr")
        val entry = JournalEntry(
            newId(), "JE-%05d".format(next("journal")), date, description, referenceType, referenceId,
            branchId, kept, userId,
        )
        journal += entry
        return entry
    }

    /** Posts the reversal of an entry (debits and credits swapped) and marks it reversed. */
    fun reverseJournal(entry: JournalEntry, reason: String?, userId: String?): JournalEntry {
        if (entry.status == "REVERSED") bad("Journal entry already reversed")
        val rev = postJournal(
            "Reversal of ${entry.entryNumber}" + (reason?.let { ": $it" } ?: ""),
            entry.lines.map { Triple(it.accountId, it.credit, it.debit) },
            "REVERSAL", entry.id, entry.branchId, userId,
        )
        rev.reversalOfId = entry.id
        entry.status = "REVERSED"
        entry.reversedById = rev.id
        return rev
    }

    /** Balance of an account (in its normal direction) from posted lines, optionally up to a date / for a branch. */
    fun balanceOf(account: Account, upTo: Instant? = null, branchId: String? = null): Double {
        var d = 0.0; var c = 0.0
        for (e in journal) {
            if (upTo != null && (parseInstant(e.date) ?: continue) >= upTo) continue
            if (branchId != null && e.branchId != null && e.branchId != branchId) continue
            for (l in e.lines) if (l.accountId == account.id) { d += l.debit; c += l.credit }
        }
        return round2(if (account.debitNormal) d - c else c - d)
    }

    fun seedAccounts() {
        fun a(code: String, name: String, type: String, cat: String) { accounts += Account(newId(), code, name, type, cat, isSystem = true) }
        a(Acc.CASH, "Cash", "ASSET", "CASH")
        a(Acc.BANK, "Bank", "ASSET", "BANK")
        a(Acc.MOBILE, "Mobile Banking", "ASSET", "BANK")
        a(Acc.RECEIVABLE, "Accounts Receivable", "ASSET", "ACCOUNTS_RECEIVABLE")
        a(Acc.INVENTORY, "Inventory", "ASSET", "INVENTORY")
        a(Acc.PAYABLE, "Accounts Payable", "LIABILITY", "ACCOUNTS_PAYABLE")
        a(Acc.LOANS, "Loans Payable", "LIABILITY", "LOANS_PAYABLE")
        a(Acc.TAX, "Tax Payable", "LIABILITY", "TAX_PAYABLE")
        a(Acc.CAPITAL, "Owner's Capital", "EQUITY", "OWNER_EQUITY")
        a(Acc.RETAINED, "Retained Earnings", "EQUITY", "RETAINED_EARNINGS")
        a(Acc.SALES, "Sales Revenue", "REVENUE", "SALES_REVENUE")
        a(Acc.SALES_RETURNS, "Sales Returns", "REVENUE", "SALES_RETURNS")
        a(Acc.OTHER_INCOME, "Other Income", "REVENUE", "OTHER_INCOME")
        a(Acc.COGS, "Cost of Goods Sold", "EXPENSE", "COST_OF_GOODS_SOLD")
        a(Acc.EXPENSES, "General Expenses", "EXPENSE", "GENERAL_EXPENSE")
        a(Acc.RENT, "Rent", "EXPENSE", "GENERAL_EXPENSE")
        a(Acc.SALARIES, "Salaries", "EXPENSE", "GENERAL_EXPENSE")
        a(Acc.UTILITIES, "Utilities", "EXPENSE", "GENERAL_EXPENSE")
        a(Acc.INTEREST, "Interest Expense", "EXPENSE", "GENERAL_EXPENSE")
        a(Acc.INVENTORY_LOSS, "Inventory Adjustments", "EXPENSE", "GENERAL_EXPENSE")
    }

    /** The cash-like account a payment method is paid through (CASH, BANK, CARD, MOBILE ...). */
    fun paymentAccount(method: String?): Account = when (method?.uppercase()) {
        "BANK", "BANK_TRANSFER", "CARD", "CHEQUE", "CHECK" -> account(Acc.BANK)
        "MOBILE", "MOBILE_BANKING", "BKASH", "NAGAD", "ROCKET", "MOBILE_MONEY" -> account(Acc.MOBILE)
        else -> account(Acc.CASH)
    }
}

/** Adds a notification for every active member of the organization (or one user). */
fun Db.notify(store: Store, type: String, title: String, message: String, entityType: String? = null, entityId: String? = null, userId: String? = null) {
    val targets = if (userId != null) listOf(userId) else store.members.filter { it.status == "ACTIVE" }.map { it.userId }
    for (u in targets) notifications += Notification(newId(), u, store.id, type, title, message, entityType, entityId)
}
