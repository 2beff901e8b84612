// Backend stand-in for tests and local runs: business loans (list, create, record an installment
// payment that lowers the balance, delete). Taking a loan posts cash against loans payable; each
// payment posts its principal share against the loan and its interest share as expense; a delete
// reverses the loan's entries.
package backend

import java.time.LocalDate
import kotlinx.serialization.json.JsonObject

class LoanPayment(val id: String, val amount: Double, val paidAt: String, val method: String, val note: String?, val createdAt: String = nowIso()) {
    var journalEntryId: String? = null
}

class Loan(
    val id: String,
    val lenderType: String,
    val lenderName: String,
    val lenderPhone: String?,
    val principalAmount: Double,
    val interestRate: Double,
    val totalPayable: Double,
    val totalInstallments: Int,
    val monthlyInstallment: Double,
    val takenDate: String,
    val firstInstallmentDate: String,
    val notes: String?,
    val userId: String?,
    val createdAt: String = nowIso(),
) {
    val payments = ArrayList<LoanPayment>()
    var journalEntryId: String? = null
    val totalPaid: Double get() = round2(payments.sumOf { it.amount })
    val remainingAmount: Double get() = round2((totalPayable - totalPaid).coerceAtLeast(0.0))
    val status: String get() = if (remainingAmount <= 0.0) "COMPLETED" else "ACTIVE"
    /** Installments covered by what has been paid (all of them once the loan is paid off). */
    val paidInstallmentsCount: Int get() = when {
        status == "COMPLETED" -> totalInstallments
        monthlyInstallment > 0 -> minOf(totalInstallments, Math.floor((totalPaid + 0.005) / monthlyInstallment).toInt())
        else -> minOf(totalInstallments, payments.size)
    }
    val nextDueDate: String? get() = if (status != "ACTIVE") null else
        runCatching { LocalDate.parse(firstInstallmentDate.take(10)).plusMonths(paidInstallmentsCount.toLong()).toString() }.getOrNull()
}

fun Store.loans(): ArrayList<Loan> = ext("loans") { ArrayList<Loan>() }

object LoanRoutes : RouteModule {

    fun loanJson(l: Loan): JsonObject = obj(
        "id" to l.id, "lenderType" to l.lenderType, "lenderName" to l.lenderName, "lenderPhone" to l.lenderPhone,
        "principalAmount" to l.principalAmount, "interestRate" to l.interestRate, "totalPayable" to l.totalPayable,
        "totalInstallments" to l.totalInstallments, "monthlyInstallment" to l.monthlyInstallment,
        "takenDate" to l.takenDate, "firstInstallmentDate" to l.firstInstallmentDate, "notes" to l.notes,
        "totalPaid" to l.totalPaid, "remainingAmount" to l.remainingAmount, "paidInstallmentsCount" to l.paidInstallmentsCount,
        "remainingInstallments" to (l.totalInstallments - l.paidInstallmentsCount), "nextDueDate" to l.nextDueDate,
        "status" to l.status, "createdAt" to l.createdAt,
        "payments" to l.payments.map { mapOf("id" to it.id, "amount" to it.amount, "paidAt" to it.paidAt, "method" to it.method, "note" to it.note, "createdAt" to it.createdAt) },
    )

    private fun date(b: JsonObject, key: String): String {
        val v = b.str(key)?.trim()?.takeIf { it.isNotEmpty() } ?: bad("$key is required")
        parseInstant(v) ?: bad("$key must be a date (yyyy-mm-dd)")
        return v.take(10)
    }

    private fun loanOf(req: Req, store: Store): Loan = store.loans().firstOrNull { it.id == req.path("loanId") } ?: notFound("Loan")

    override fun register(r: Router) {
        r.get("organizations/{orgId}/loans") { req ->
            val store = req.org()
            val status = req.q("status")?.uppercase()
            ok(store.loans().asReversed().filter { status == null || it.status == status }.map { loanJson(it) })
        }

        r.post("organizations/{orgId}/loans") { req ->
            val store = req.org()
            val b = req.body
            val lenderType = b.str("lenderType")?.trim()?.uppercase()?.takeIf { it.isNotEmpty() } ?: bad("lenderType is required")
            val lenderName = b.str("lenderName")?.trim()?.takeIf { it.isNotEmpty() } ?: bad("lenderName should not be empty")
            val principal = b.num("principalAmount") ?: bad("principalAmount is required")
            if (principal.isNaN() || principal <= 0) bad("principalAmount must be a positive number")
            val rate = b.num("interestRate") ?: 0.0
            if (rate < 0) bad("interestRate must not be negative")
            val payable = b.num("totalPayable") ?: principal
            if (payable + 0.005 < principal) bad("totalPayable can't be less than the principal")
            val installments = b.num("totalInstallments")?.toInt() ?: 1
            if (installments < 1) bad("totalInstallments must be at least 1")
            val monthly = b.num("monthlyInstallment") ?: round2(payable / installments)
            if (monthly < 0) bad("monthlyInstallment must not be negative")
            val taken = date(b, "takenDate")
            val first = b.str("firstInstallmentDate")?.takeIf { it.isNotBlank() }?.let { date(b, "firstInstallmentDate") }
                ?: LocalDate.parse(taken).plusMonths(1).toString()
            val loan = Loan(
                store.newId(), lenderType, lenderName, b.str("lenderPhone")?.takeIf { it.isNotBlank() }, round2(principal), rate,
                round2(payable), installments, round2(monthly), taken, first, b.str("notes")?.takeIf { it.isNotBlank() }, req.user.id,
            )
            // The principal comes in as cash and is owed back.
            val entry = store.postJournal(
                "Loan from $lenderName", listOf(Triple(Acc.CASH, loan.principalAmount, 0.0), Triple(Acc.LOANS, 0.0, loan.principalAmount)),
                "LOAN", loan.id, null, req.user.id, parseInstant(taken)!!.toString(),
            )
            loan.journalEntryId = entry.id
            store.loans() += loan
            Reply(201, ok(loanJson(loan), "Loan recorded"))
        }

        r.post("organizations/{orgId}/loans/{loanId}/payments") { req ->
            val store = req.org()
            val loan = loanOf(req, store)
            val b = req.body
            if (loan.status != "ACTIVE") bad("This loan is already paid off")
            val amount = b.num("amount") ?: bad("amount is required")
            if (amount.isNaN() || round2(amount) <= 0) bad("amount must be a positive number")
            if (round2(amount) > loan.remainingAmount + 0.005) bad("amount exceeds the remaining ${money(loan.remainingAmount)}")
            val paidAt = b.str("paidAt")?.takeIf { it.isNotBlank() }?.let { date(b, "paidAt") } ?: todayIso()
            val method = b.str("method")?.trim()?.uppercase()?.takeIf { it.isNotEmpty() } ?: "CASH"
            val pay = LoanPayment(store.newId(), round2(amount), paidAt, method, b.str("note")?.takeIf { it.isNotBlank() })
            // The payment repays principal and interest in the loan's proportion; the last one clears what principal is left.
            val principalPaid = round2(loan.payments.sumOf { it.amount } * loan.principalAmount / loan.totalPayable)
            val share = if (round2(amount) >= loan.remainingAmount - 0.005) round2(loan.principalAmount - principalPaid)
                else round2(amount * loan.principalAmount / loan.totalPayable)
            val interest = round2((pay.amount - share).coerceAtLeast(0.0))
            val principalShare = round2(pay.amount - interest)
            val entry = store.postJournal(
                "Loan installment to ${loan.lenderName}" + (pay.note?.let { " ($it)" } ?: ""),
                listOf(Triple(Acc.LOANS, principalShare, 0.0), Triple(Acc.INTEREST, interest, 0.0), Triple(store.paymentAccount(method).code, 0.0, pay.amount)),
                "LOAN_PAYMENT", loan.id, null, req.user.id, parseInstant(paidAt)!!.toString(),
            )
            pay.journalEntryId = entry.id
            loan.payments += pay
            ok(loanJson(loan), "Payment recorded")
        }

        r.delete("organizations/{orgId}/loans/{loanId}") { req ->
            val store = req.org()
            val loan = loanOf(req, store)
            // The loan never happened: its entries are reversed.
            val ids = listOfNotNull(loan.journalEntryId) + loan.payments.mapNotNull { it.journalEntryId }
            for (e in store.journal.filter { it.id in ids && it.status == "POSTED" }) store.reverseWithParties(e, "Loan deleted", req.user.id)
            store.loans().remove(loan)
            ok(null, "Loan deleted")
        }
    }
}
