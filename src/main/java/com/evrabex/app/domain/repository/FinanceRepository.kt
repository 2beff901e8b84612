/*
 * Declares finance operations scoped to an organization: every method suspends, takes
 * organizationId as its first parameter and returns a Result. It covers the dashboard, expenses,
 * purchases, suppliers, customer khata and payments, subscription usage, trial balance, ledger
 * accounts, journal entries and members. Money is typed as java.math.BigDecimal and dates are
 * passed as plain strings. The expense, purchase and customer payment create calls each require an
 * idempotencyKey string from the caller.
 */
package com.evrabex.app.domain.repository

import com.evrabex.app.domain.model.CustomerKhata
import com.evrabex.app.domain.model.DashboardSummary
import com.evrabex.app.domain.model.ExpenseCategory
import com.evrabex.app.domain.model.ExpenseRecord
import com.evrabex.app.domain.model.JournalEntry
import com.evrabex.app.domain.model.LedgerAccount
import com.evrabex.app.domain.model.Member
import com.evrabex.app.domain.model.PaymentRecord
import com.evrabex.app.domain.model.PurchaseItemLine
import com.evrabex.app.domain.model.PurchaseRecord
import com.evrabex.app.domain.model.SubscriptionUsage
import com.evrabex.app.domain.model.Supplier
import com.evrabex.app.domain.model.TrialBalanceReport

interface FinanceRepository {
    /**
     * All filters default to null, so a caller may pass only organizationId.
     */
    suspend fun getDashboardReport(
        organizationId: String,
        startDate: String? = null,
        endDate: String? = null,
        branchId: String? = null
    ): Result<DashboardSummary>

    /**
     * Defaults to page 1 with 20 rows and returns a plain list, so no total count is exposed.
     */
    suspend fun getExpenses(
        organizationId: String,
        categoryId: String? = null,
        branchId: String? = null,
        dateFrom: String? = null,
        dateTo: String? = null,
        page: Int = 1,
        limit: Int = 20
    ): Result<List<ExpenseRecord>>

    suspend fun getExpenseCategories(organizationId: String): Result<List<ExpenseCategory>>

    /**
     * reference, note and expenseDate are nullable but have no defaults, so callers must pass them
     * explicitly, even as null.
     */
    suspend fun createExpense(
        organizationId: String,
        branchId: String,
        categoryId: String,
        amount: java.math.BigDecimal,
        paymentMethod: String,
        paymentAccountId: String,
        reference: String?,
        note: String?,
        expenseDate: String?,
        idempotencyKey: String
    ): Result<ExpenseRecord>

    suspend fun getPurchases(
        organizationId: String,
        supplierId: String? = null,
        branchId: String? = null,
        status: String? = null,
        search: String? = null,
        page: Int = 1,
        limit: Int = 20
    ): Result<List<PurchaseRecord>>

    /**
     * discount, tax and freight default to BigDecimal.ZERO. supplierId and note are nullable but
     * have no default, so they must still be passed.
     */
    suspend fun createPurchase(
        organizationId: String,
        branchId: String,
        supplierId: String?,
        items: List<PurchaseItemLine>,
        discount: java.math.BigDecimal = java.math.BigDecimal.ZERO,
        tax: java.math.BigDecimal = java.math.BigDecimal.ZERO,
        freight: java.math.BigDecimal = java.math.BigDecimal.ZERO,
        note: String?,
        idempotencyKey: String
    ): Result<PurchaseRecord>

    suspend fun getSuppliers(
        organizationId: String,
        search: String? = null
    ): Result<List<Supplier>>

    /**
     * openingBalance is a non-null BigDecimal with no default, so callers must always supply a
     * value, such as BigDecimal.ZERO.
     */
    suspend fun createSupplier(
        organizationId: String,
        name: String,
        phone: String?,
        email: String?,
        contactPerson: String?,
        address: String?,
        openingBalance: java.math.BigDecimal,
        notes: String?
    ): Result<Supplier>

    /**
     * Defaults to 50 rows per page, more than the 20 used for expenses and purchases.
     */
    suspend fun getCustomerKhata(
        organizationId: String,
        customerId: String,
        page: Int = 1,
        limit: Int = 50,
        dateFrom: String? = null,
        dateTo: String? = null
    ): Result<CustomerKhata>

    /**
     * reference and note are non-null here, unlike in createExpense. Each allocation pairs a
     * String with a BigDecimal amount, and the list defaults to empty.
     */
    suspend fun collectCustomerPayment(
        organizationId: String,
        branchId: String,
        customerId: String,
        amount: java.math.BigDecimal,
        method: String,
        reference: String,
        note: String,
        saleId: String?,
        idempotencyKey: String,
        allocations: List<Pair<String, java.math.BigDecimal>> = emptyList()
    ): Result<PaymentRecord>

    /**
     * Uses the same page 1 and limit 50 defaults as getCustomerKhata.
     */
    suspend fun getCustomerPayments(
        organizationId: String,
        customerId: String,
        page: Int = 1,
        limit: Int = 50
    ): Result<List<PaymentRecord>>

    suspend fun getSubscriptionUsage(
        organizationId: String
    ): Result<SubscriptionUsage>

    /**
     * asOfDate and branchId are optional, so a call with only organizationId is allowed.
     */
    suspend fun getTrialBalance(
        organizationId: String,
        asOfDate: String? = null,
        branchId: String? = null
    ): Result<TrialBalanceReport>

    suspend fun getLedgerAccounts(organizationId: String): Result<List<LedgerAccount>>

    suspend fun getJournalEntries(
        organizationId: String,
        page: Int = 1,
        limit: Int = 20
    ): Result<List<JournalEntry>>

    suspend fun getMembers(organizationId: String): Result<List<Member>>
}
