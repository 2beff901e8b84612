/*
 * Declares the back-office operations of an organization. They cover sale and purchase lookups,
 * returns and cancellations, reports, accounts and journal entries, expense categories, suppliers,
 * product archiving, billing and subscriptions, branches, stock movements, roles and members.
 * Every method is a suspend function that reports its outcome through Kotlin's Result, so callers
 * unwrap success or failure. Nearly every call names its organization through an explicit
 * organizationId, and the interface itself holds no state.
 */
package com.evrabex.app.domain.repository

import com.evrabex.app.domain.model.AccountBalance
import com.evrabex.app.domain.model.AccountItem
import com.evrabex.app.domain.model.AccountStatement
import com.evrabex.app.domain.model.BillingCycle
import com.evrabex.app.domain.model.BillingInvoice
import com.evrabex.app.domain.model.BillingPlan
import com.evrabex.app.domain.model.CatalogItem
import com.evrabex.app.domain.model.CheckoutSession
import com.evrabex.app.domain.model.CurrentSubscription
import com.evrabex.app.domain.model.ExpenseCategoryItem
import com.evrabex.app.domain.model.ExpensesReport
import com.evrabex.app.domain.model.InventoryReport
import com.evrabex.app.domain.model.JournalLineInput
import com.evrabex.app.domain.model.ManualPaymentProvider
import com.evrabex.app.domain.model.OrganizationProfile
import com.evrabex.app.domain.model.OutstandingReport
import com.evrabex.app.domain.model.ProductProfitabilityReport
import com.evrabex.app.domain.model.ProfitLossReport
import com.evrabex.app.domain.model.PurchaseDetail
import com.evrabex.app.domain.model.PurchasesReport
import com.evrabex.app.domain.model.ReturnSettlement
import com.evrabex.app.domain.model.RoleItem
import com.evrabex.app.domain.model.SaleDetail
import com.evrabex.app.domain.model.SaleReturnResult
import com.evrabex.app.domain.model.SupplierKhata
import com.evrabex.app.domain.model.SupplierProfile
import com.evrabex.app.domain.model.UsageMetric

interface OperationsRepository {
    suspend fun getOrganization(organizationId: String): Result<OrganizationProfile>
    suspend fun getSaleDetail(organizationId: String, saleId: String): Result<SaleDetail>
    suspend fun getPurchaseDetail(organizationId: String, purchaseId: String): Result<PurchaseDetail>
    /**
     * quantities is a map, so each key carries exactly one quantity and no key can repeat. The
     * reason may be null, and the caller supplies idempotencyKey, which a retry of the same return
     * should reuse.
     */
    suspend fun returnSaleItems(
        organizationId: String,
        saleId: String,
        quantities: Map<String, Double>,
        settlement: ReturnSettlement,
        reason: String?,
        idempotencyKey: String,
    ): Result<SaleReturnResult>

    suspend fun getCustomerSales(organizationId: String, customerId: String): Result<List<SaleDetail>>
    /**
     * These two reports take an optional branchId that defaults to null. The range-based reports
     * below take a ReportRange instead, which carries its own optional branchId beside the dates.
     */
    suspend fun getInventoryReport(organizationId: String, branchId: String? = null): Result<InventoryReport>
    suspend fun getOutstandingReport(organizationId: String, branchId: String? = null): Result<OutstandingReport>
    suspend fun getPurchasesReport(organizationId: String, range: ReportRange): Result<PurchasesReport>
    suspend fun getExpensesReport(organizationId: String, range: ReportRange): Result<ExpensesReport>
    suspend fun getProfitLoss(organizationId: String, range: ReportRange): Result<ProfitLossReport>
    suspend fun getProductProfitability(organizationId: String, range: ReportRange): Result<ProductProfitabilityReport>
    suspend fun listAccounts(organizationId: String): Result<List<AccountItem>>
    suspend fun getAccountBalance(organizationId: String, accountId: String): Result<AccountBalance>
    /**
     * With the defaults, the call asks for page 1 with neither date bound. The dates are plain
     * strings, so their format is not fixed by this signature.
     */
    suspend fun getAccountStatement(
        organizationId: String,
        accountId: String,
        dateFrom: String? = null,
        dateTo: String? = null,
        page: Int = 1,
    ): Result<AccountStatement>

    suspend fun createAccount(organizationId: String, code: String, name: String, type: String, category: String): Result<AccountItem>
    suspend fun updateAccount(organizationId: String, accountId: String, name: String?, isActive: Boolean?): Result<AccountItem>
    suspend fun getExpenseCategories(organizationId: String): Result<List<ExpenseCategoryItem>>
    suspend fun createExpenseCategory(
        organizationId: String,
        name: String,
        code: String,
        description: String?,
        expenseAccountId: String,
    ): Result<ExpenseCategoryItem>

    suspend fun setExpenseCategoryActive(organizationId: String, categoryId: String, isActive: Boolean): Result<Unit>
    /**
     * Takes a caller-made idempotencyKey, as returnSaleItems does. branchId is nullable, and
     * success yields a String rather than a model object.
     */
    suspend fun postJournalEntry(
        organizationId: String,
        branchId: String?,
        description: String,
        lines: List<JournalLineInput>,
        idempotencyKey: String,
    ): Result<String>

    /**
     * Unlike returnSaleItems, whose reason is nullable, reversal requires a non-null reason
     * string, as do the cancel methods further down.
     */
    suspend fun reverseJournalEntry(organizationId: String, entryId: String, reason: String): Result<Unit>
    suspend fun getSuppliersByStatus(organizationId: String, status: String): Result<List<SupplierProfile>>
    suspend fun getSupplier(organizationId: String, supplierId: String): Result<SupplierProfile>
    suspend fun getSupplierPurchases(organizationId: String, supplierId: String): Result<List<PurchaseDetail>>
    suspend fun getSupplierKhata(organizationId: String, supplierId: String): Result<SupplierKhata>
    /**
     * This is one of the few calls without an organizationId. status is required, and search
     * defaults to null.
     */
    suspend fun getProductsByStatus(status: String, search: String? = null): Result<List<CatalogItem>>
    suspend fun updateSupplier(
        organizationId: String,
        supplierId: String,
        name: String,
        phone: String?,
        email: String?,
        contactPerson: String?,
        address: String?,
        notes: String?,
    ): Result<SupplierProfile>

    suspend fun archiveSupplier(organizationId: String, supplierId: String): Result<Unit>
    suspend fun restoreSupplier(organizationId: String, supplierId: String): Result<Unit>
    suspend fun archiveProduct(organizationId: String, productId: String): Result<Unit>
    suspend fun restoreProduct(organizationId: String, productId: String): Result<Unit>
    suspend fun renameOrganization(organizationId: String, name: String): Result<OrganizationProfile>
    /**
     * A successful null is a separate outcome from a failed Result, so callers must handle both a
     * missing subscription and an error.
     */
    suspend fun getCurrentSubscription(organizationId: String): Result<CurrentSubscription?>
    suspend fun getPlans(): Result<List<BillingPlan>>
    suspend fun getUsage(organizationId: String): Result<List<UsageMetric>>
    suspend fun getBillingInvoices(organizationId: String): Result<List<BillingInvoice>>
    suspend fun startInvoiceCheckout(organizationId: String, invoiceId: String): Result<CheckoutSession>
    suspend fun startPlanCheckout(organizationId: String, planCode: String, cycle: BillingCycle): Result<CheckoutSession>
    /**
     * Plan and invoice payments each come in two forms. The start*Checkout calls return a
     * CheckoutSession, while the submitManual* calls carry a provider and a transactionId and
     * return only Unit.
     */
    suspend fun submitManualPlanPayment(
        organizationId: String,
        planCode: String,
        cycle: BillingCycle,
        provider: ManualPaymentProvider,
        transactionId: String,
    ): Result<Unit>

    suspend fun submitManualInvoicePayment(
        organizationId: String,
        invoiceId: String,
        provider: ManualPaymentProvider,
        transactionId: String,
    ): Result<Unit>

    suspend fun cancelSubscription(organizationId: String, reason: String): Result<Unit>
    suspend fun reactivateSubscription(organizationId: String): Result<Unit>
    suspend fun cancelSale(organizationId: String, saleId: String, reason: String): Result<Unit>
    suspend fun cancelPurchase(organizationId: String, purchaseId: String, reason: String): Result<Unit>
    suspend fun cancelExpense(organizationId: String, expenseId: String, reason: String): Result<Unit>
    suspend fun updateBranch(organizationId: String, branchId: String, name: String, code: String, address: String?, phone: String?): Result<Unit>
    suspend fun archiveBranch(organizationId: String, branchId: String): Result<Unit>
    /**
     * Stock calls are addressed by branch ids alone, with no organizationId. items maps each key
     * to one quantity, and like stockOut this call takes a caller-supplied idempotencyKey.
     */
    suspend fun transferStock(fromBranchId: String, toBranchId: String, items: Map<String, Double>, note: String?, idempotencyKey: String): Result<String>
    suspend fun stockOut(branchId: String, productId: String, quantity: Double, note: String?, idempotencyKey: String): Result<Unit>
    suspend fun getRoles(organizationId: String): Result<List<RoleItem>>
    suspend fun addMember(organizationId: String, email: String, name: String, roleId: String): Result<Unit>
    suspend fun archiveCustomer(organizationId: String, customerId: String): Result<Unit>
}
