/*
 * Declares the Retrofit contract for the app's operational calls: sale and purchase detail,
 * cancels and returns, the chart of accounts and journal, subscription billing, expense
 * categories, financial reports, organization and branch edits, archive and restore, supplier
 * ledgers and stock movements. Each method is a suspend function, so a caller runs it inside a
 * coroutine and gets back a Retrofit Response. HTTP error statuses arrive as a Response rather
 * than as an exception, so the caller must check its success flag and error body. Every payload is
 * wrapped in DataEnvelope, typed either by a DTO or, where the client does not model the result,
 * by a raw JsonElement. Most paths sit under an organizations/{orgId} segment, but the plans,
 * products and inventory calls take no organization id argument.
 */
package com.evrabex.app.data.remote.api

import com.evrabex.app.data.remote.dto.AccountBalanceDto
import com.evrabex.app.data.remote.dto.AccountLedgerDto
import com.evrabex.app.data.remote.dto.AccountRecordDto
import com.evrabex.app.data.remote.dto.AddMemberRequestDto
import com.evrabex.app.data.remote.dto.ArchivableRecordDto
import com.evrabex.app.data.remote.dto.BillingInvoiceDto
import com.evrabex.app.data.remote.dto.BranchDto
import com.evrabex.app.data.remote.dto.CancelSubscriptionRequestDto
import com.evrabex.app.data.remote.dto.CheckoutSessionDto
import com.evrabex.app.data.remote.dto.CreateAccountRequestDto
import com.evrabex.app.data.remote.dto.CreateExpenseCategoryRequestDto
import com.evrabex.app.data.remote.dto.CreateJournalEntryRequestDto
import com.evrabex.app.data.remote.dto.CreateSaleReturnRequestDto
import com.evrabex.app.data.remote.dto.DataEnvelope
import com.evrabex.app.data.remote.dto.ExpenseCategoryRecordDto
import com.evrabex.app.data.remote.dto.ExpenseStatusDto
import com.evrabex.app.data.remote.dto.ExpensesReportDto
import com.evrabex.app.data.remote.dto.InventoryReportDto
import com.evrabex.app.data.remote.dto.InvoiceCheckoutRequestDto
import com.evrabex.app.data.remote.dto.JournalEntryRefDto
import com.evrabex.app.data.remote.dto.ManualChangePlanRequestDto
import com.evrabex.app.data.remote.dto.ManualInvoicePaymentRequestDto
import com.evrabex.app.data.remote.dto.OrganizationRecordDto
import com.evrabex.app.data.remote.dto.OutstandingReportDto
import com.evrabex.app.data.remote.dto.PlanRecordDto
import com.evrabex.app.data.remote.dto.ProductProfitabilityDto
import com.evrabex.app.data.remote.dto.ProfitLossDto
import com.evrabex.app.data.remote.dto.PurchaseDetailDto
import com.evrabex.app.data.remote.dto.PurchasesReportDto
import com.evrabex.app.data.remote.dto.ReasonRequestDto
import com.evrabex.app.data.remote.dto.RoleRecordDto
import com.evrabex.app.data.remote.dto.SaleDetailDto
import com.evrabex.app.data.remote.dto.SaleReturnResultDto
import com.evrabex.app.data.remote.dto.StockOutRequestDto
import com.evrabex.app.data.remote.dto.StockTransferRequestDto
import com.evrabex.app.data.remote.dto.StockTransferResultDto
import com.evrabex.app.data.remote.dto.SubscriptionCheckoutRequestDto
import com.evrabex.app.data.remote.dto.SubscriptionHolderDto
import com.evrabex.app.data.remote.dto.SupplierKhataDto
import com.evrabex.app.data.remote.dto.SupplierRecordDto
import com.evrabex.app.data.remote.dto.UpdateAccountRequestDto
import com.evrabex.app.data.remote.dto.UpdateBranchRequestDto
import com.evrabex.app.data.remote.dto.UpdateExpenseCategoryRequestDto
import com.evrabex.app.data.remote.dto.UpdateOrganizationRequestDto
import com.evrabex.app.data.remote.dto.UpdateSupplierRequestDto
import com.evrabex.app.data.remote.dto.UsageSummaryDto

import kotlinx.serialization.json.JsonElement

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** Read + mutation endpoints. */
interface OperationsApiService {

    // ---- Sales / Purchases detail + cancel + returns ----
    @GET("organizations/{orgId}/sales/{saleId}") suspend fun getSaleDetail(
        @Path("orgId") organizationId: String, @Path("saleId") saleId: String): Response<DataEnvelope<SaleDetailDto>>

    /**
     * Sends a ReasonRequestDto with the cancel and returns the sale detail after the cancel, so a
     * caller can refresh from the response without a second getSaleDetail call.
     */
    @POST("organizations/{orgId}/sales/{saleId}/cancel") suspend fun cancelSale(
        @Path("orgId") organizationId: String, @Path("saleId") saleId: String,
        @Body request: ReasonRequestDto): Response<DataEnvelope<SaleDetailDto>>

    /**
     * Posts a return against the sale named in the path; the reply is a SaleReturnResultDto rather
     * than the sale itself.
     */
    @POST("organizations/{orgId}/sales/{saleId}/returns") suspend fun createSaleReturn(
        @Path("orgId") organizationId: String, @Path("saleId") saleId: String,
        @Body request: CreateSaleReturnRequestDto): Response<DataEnvelope<SaleReturnResultDto>>

    /**
     * Mirrors getSaleDetail for purchases; Retrofit URL-encodes path values, so an id with a slash
     * or space stays inside its own segment.
     */
    @GET("organizations/{orgId}/purchases/{purchaseId}") suspend fun getPurchaseDetail(
        @Path("orgId") organizationId: String, @Path("purchaseId") purchaseId: String): Response<DataEnvelope<PurchaseDetailDto>>

    /**
     * Same reason-carrying cancel shape as cancelSale; the response is the purchase detail after
     * the cancel.
     */
    @POST("organizations/{orgId}/purchases/{purchaseId}/cancel") suspend fun cancelPurchase(
        @Path("orgId") organizationId: String, @Path("purchaseId") purchaseId: String,
        @Body request: ReasonRequestDto): Response<DataEnvelope<PurchaseDetailDto>>

    /**
     * Filters the organization's sales listing by customerId. page and limit default to 1 and 50
     * and are always sent, so omitting them still asks for the first 50 rows; for example, page =
     * 3 with limit = 50 asks for rows 101 to 150 when counting from page 1 as the default does.
     */
    @GET("organizations/{orgId}/sales") suspend fun getSalesForCustomer(
        @Path("orgId") organizationId: String, @Query("customerId") customerId: String,
        @Query("page") page: Int = 1, @Query("limit") limit: Int = 50): Response<DataEnvelope<List<SaleDetailDto>>>

    /**
     * Supplier counterpart of getSalesForCustomer, with the same page and limit defaults that are
     * always sent.
     */
    @GET("organizations/{orgId}/purchases") suspend fun getPurchasesForSupplier(
        @Path("orgId") organizationId: String, @Query("supplierId") supplierId: String,
        @Query("page") page: Int = 1, @Query("limit") limit: Int = 50): Response<DataEnvelope<List<PurchaseDetailDto>>>

    // ---- Ledger / Chart of Accounts / Journal ----
    @GET("organizations/{orgId}/ledger/accounts") suspend fun listAccounts(
        @Path("orgId") organizationId: String): Response<DataEnvelope<List<AccountRecordDto>>>

    /**
     * Retrofit leaves each null query value out of the URL, so calling with only the two ids
     * fetches page 1 of 50 entries with no date or branch filter. dateFrom and dateTo are plain
     * strings passed through unchanged, so their format is whatever the caller supplies.
     */
    @GET("organizations/{orgId}/ledger/accounts/{accountId}/ledger") suspend fun getAccountLedger(
        @Path("orgId") organizationId: String, @Path("accountId") accountId: String,
        @Query("page") page: Int = 1, @Query("limit") limit: Int = 50,
        @Query("dateFrom") dateFrom: String? = null, @Query("dateTo") dateTo: String? = null,
        @Query("branchId") branchId: String? = null): Response<DataEnvelope<AccountLedgerDto>>

    /**
     * Creates a ledger account and returns the stored AccountRecordDto.
     */
    @POST("organizations/{orgId}/ledger/accounts") suspend fun createAccount(
        @Path("orgId") organizationId: String, @Body request: CreateAccountRequestDto): Response<DataEnvelope<AccountRecordDto>>

    /**
     * PATCH sends only what UpdateAccountRequestDto carries; which of its fields may be omitted is
     * set by that DTO.
     */
    @PATCH("organizations/{orgId}/ledger/accounts/{accountId}") suspend fun updateAccount(
        @Path("orgId") organizationId: String, @Path("accountId") accountId: String,
        @Body request: UpdateAccountRequestDto): Response<DataEnvelope<AccountRecordDto>>

    /**
     * Returns only the account balance. It is lighter than getAccountLedger when the entries
     * themselves are not needed.
     */
    @GET("organizations/{orgId}/ledger/accounts/{accountId}/balance") suspend fun getAccountBalance(
        @Path("orgId") organizationId: String, @Path("accountId") accountId: String): Response<DataEnvelope<AccountBalanceDto>>

    /**
     * Posts a new journal entry; the reply is only a JournalEntryRefDto, not the full entry.
     */
    @POST("organizations/{orgId}/journal-entries") suspend fun createJournalEntry(
        @Path("orgId") organizationId: String, @Body request: CreateJournalEntryRequestDto): Response<DataEnvelope<JournalEntryRefDto>>

    /**
     * Reversal is addressed by entry id and requires a reason, like the sale and purchase cancels;
     * the reply is again only a reference.
     */
    @POST("organizations/{orgId}/journal-entries/{entryId}/reverse") suspend fun reverseJournalEntry(
        @Path("orgId") organizationId: String, @Path("entryId") entryId: String,
        @Body request: ReasonRequestDto): Response<DataEnvelope<JournalEntryRefDto>>

    // ---- Subscription self-service ----
    @GET("organizations/{orgId}/subscription") suspend fun getSubscription(
        @Path("orgId") organizationId: String): Response<DataEnvelope<SubscriptionHolderDto>>

    /**
     * Lists billing invoices in one unpaged call; an invoice id from this list is what
     * createInvoiceCheckout and submitManualInvoicePayment take in their paths.
     */
    @GET("organizations/{orgId}/subscription/invoices") suspend fun getBillingInvoices(
        @Path("orgId") organizationId: String): Response<DataEnvelope<List<BillingInvoiceDto>>>

    /**
     * Starts a checkout for the subscription as a whole; createInvoiceCheckout does the same for a
     * single invoice, and both return a CheckoutSessionDto.
     */
    @POST("organizations/{orgId}/subscription/checkout") suspend fun createSubscriptionCheckout(
        @Path("orgId") organizationId: String,
        @Body request: SubscriptionCheckoutRequestDto): Response<DataEnvelope<CheckoutSessionDto>>

    @POST("organizations/{orgId}/subscription/invoices/{invoiceId}/checkout") suspend fun createInvoiceCheckout(
        @Path("orgId") organizationId: String, @Path("invoiceId") invoiceId: String,
        @Body request: InvoiceCheckoutRequestDto): Response<DataEnvelope<CheckoutSessionDto>>

    /**
     * The result is an untyped JsonElement, so the client reads no subscription state from it; the
     * current state is available through getSubscription.
     */
    @POST("organizations/{orgId}/subscription/cancel") suspend fun cancelSubscription(
        @Path("orgId") organizationId: String, @Body request: CancelSubscriptionRequestDto): Response<DataEnvelope<JsonElement>>

    /**
     * Takes no real input. The body defaults to an empty map, so callers pass only the
     * organization id while the POST still carries a body through the configured converter.
     */
    @POST("organizations/{orgId}/subscription/reactivate") suspend fun reactivateSubscription(
        @Path("orgId") organizationId: String, @Body body: Map<String, String> = emptyMap()): Response<DataEnvelope<JsonElement>>

    /**
     * Fetches the usage summary through its own route, separate from getSubscription.
     */
    @GET("organizations/{orgId}/subscription/usage") suspend fun getUsage(
        @Path("orgId") organizationId: String): Response<DataEnvelope<UsageSummaryDto>>

    // Manual plan change + invoice payment.
    @POST("organizations/{orgId}/subscription/change-plan") suspend fun submitManualPlanPayment(
        @Path("orgId") organizationId: String,
        @Body request: ManualChangePlanRequestDto): Response<DataEnvelope<JsonElement>>

    /**
     * Manual payment for one invoice, alongside submitManualPlanPayment above; both return untyped
     * JSON that the caller must interpret itself.
     */
    @POST("organizations/{orgId}/subscription/invoices/{invoiceId}/pay") suspend fun submitManualInvoicePayment(
        @Path("orgId") organizationId: String, @Path("invoiceId") invoiceId: String,
        @Body request: ManualInvoicePaymentRequestDto): Response<DataEnvelope<JsonElement>>

    // ---- Expenses + expense categories ----
    @POST("organizations/{orgId}/expenses/{expenseId}/cancel") suspend fun cancelExpense(
        @Path("orgId") organizationId: String, @Path("expenseId") expenseId: String,
        @Body request: ReasonRequestDto): Response<DataEnvelope<ExpenseStatusDto>>

    /**
     * Categories live under the expenses path and are listed in one unpaged call.
     */
    @GET("organizations/{orgId}/expenses/categories") suspend fun getExpenseCategories(
        @Path("orgId") organizationId: String): Response<DataEnvelope<List<ExpenseCategoryRecordDto>>>

    @POST("organizations/{orgId}/expenses/categories") suspend fun createExpenseCategory(
        @Path("orgId") organizationId: String, @Body request: CreateExpenseCategoryRequestDto): Response<DataEnvelope<ExpenseCategoryRecordDto>>

    /**
     * PATCH on a single category by id, returning the updated record.
     */
    @PATCH("organizations/{orgId}/expenses/categories/{categoryId}") suspend fun updateExpenseCategory(
        @Path("orgId") organizationId: String, @Path("categoryId") categoryId: String,
        @Body request: UpdateExpenseCategoryRequestDto): Response<DataEnvelope<ExpenseCategoryRecordDto>>

    // ---- Profit & Loss + product profitability ----
    @GET("organizations/{orgId}/reports/profit-loss") suspend fun getProfitLoss(
        @Path("orgId") organizationId: String, @Query("startDate") startDate: String? = null,
        @Query("endDate") endDate: String? = null,
        @Query("branchId") branchId: String? = null): Response<DataEnvelope<ProfitLossDto>>

    /**
     * Takes the same filter set as getProfitLoss. startDate, endDate and branchId are each dropped
     * from the query when null, so a bare call sends no date or branch filter at all.
     */
    @GET("organizations/{orgId}/reports/product-profitability") suspend fun getProductProfitability(
        @Path("orgId") organizationId: String, @Query("startDate") startDate: String? = null,
        @Query("endDate") endDate: String? = null,
        @Query("branchId") branchId: String? = null): Response<DataEnvelope<ProductProfitabilityDto>>

    // ---- Reports + organization writes ----
    @GET("organizations/{orgId}/reports/outstanding") suspend fun getOutstandingReport(
        @Path("orgId") organizationId: String,
        @Query("branchId") branchId: String? = null): Response<DataEnvelope<OutstandingReportDto>>

    /**
     * Takes only an optional branch and no date range, unlike the profit, purchases and expenses
     * reports.
     */
    @GET("organizations/{orgId}/reports/inventory") suspend fun getInventoryReport(
        @Path("orgId") organizationId: String,
        @Query("branchId") branchId: String? = null): Response<DataEnvelope<InventoryReportDto>>

    /**
     * PATCH on the organization resource itself; getOrganization reads the same path and returns
     * the same DTO type.
     */
    @PATCH("organizations/{orgId}") suspend fun updateOrganization(
        @Path("orgId") organizationId: String, @Body request: UpdateOrganizationRequestDto): Response<DataEnvelope<OrganizationRecordDto>>

    /**
     * Updates a branch; archiveBranch sends DELETE to this same path.
     */
    @PATCH("organizations/{orgId}/branches/{branchId}") suspend fun updateBranch(
        @Path("orgId") organizationId: String, @Path("branchId") branchId: String,
        @Body request: UpdateBranchRequestDto): Response<DataEnvelope<BranchDto>>

    /**
     * Adds a member to the organization; the result is left untyped as JsonElement.
     */
    @POST("organizations/{orgId}/members") suspend fun addMember(
        @Path("orgId") organizationId: String, @Body request: AddMemberRequestDto): Response<DataEnvelope<JsonElement>>

    @GET("organizations/{orgId}/roles") suspend fun getRoles(
        @Path("orgId") organizationId: String): Response<DataEnvelope<List<RoleRecordDto>>>

    @GET("organizations/{orgId}") suspend fun getOrganization(
        @Path("orgId") organizationId: String): Response<DataEnvelope<OrganizationRecordDto>>

    /**
     * The only call here with no arguments at all; plans are listed without any organization in
     * the path.
     */
    @GET("plans") suspend fun getPlans(): Response<DataEnvelope<List<PlanRecordDto>>>

    /**
     * Purchases report with the same optional date and branch filters as getProfitLoss, each
     * dropped from the query when null.
     */
    @GET("organizations/{orgId}/reports/purchases") suspend fun getPurchasesReport(
        @Path("orgId") organizationId: String, @Query("startDate") startDate: String? = null,
        @Query("endDate") endDate: String? = null,
        @Query("branchId") branchId: String? = null): Response<DataEnvelope<PurchasesReportDto>>

    @GET("organizations/{orgId}/reports/expenses") suspend fun getExpensesReport(
        @Path("orgId") organizationId: String, @Query("startDate") startDate: String? = null,
        @Query("endDate") endDate: String? = null,
        @Query("branchId") branchId: String? = null): Response<DataEnvelope<ExpensesReportDto>>

    // ---- Archive / restore ----
    @DELETE("organizations/{orgId}/customers/{customerId}") suspend fun archiveCustomer(
        @Path("orgId") organizationId: String,
        @Path("customerId") customerId: String): Response<DataEnvelope<ArchivableRecordDto>>

    /**
     * DELETE here returns the supplier record rather than an empty body; restoreSupplier posts to
     * this path plus /restore to undo it.
     */
    @DELETE("organizations/{orgId}/suppliers/{supplierId}") suspend fun archiveSupplier(
        @Path("orgId") organizationId: String,
        @Path("supplierId") supplierId: String): Response<DataEnvelope<SupplierRecordDto>>

    /**
     * Like reactivateSubscription, the body defaults to an empty map, so the caller needs only the
     * two ids.
     */
    @POST("organizations/{orgId}/suppliers/{supplierId}/restore") suspend fun restoreSupplier(
        @Path("orgId") organizationId: String, @Path("supplierId") supplierId: String,
        @Body body: Map<String, String> = emptyMap()): Response<DataEnvelope<SupplierRecordDto>>

    /**
     * Products are queried by a free-form status string, with an optional search that is dropped
     * when null. limit defaults to 100, double the 50 used by the ledger, sales and purchase
     * listings.
     */
    @GET("products") suspend fun getProductsByStatus(
        @Query("status") status: String, @Query("search") search: String? = null,
        @Query("page") page: Int = 1, @Query("limit") limit: Int = 100): Response<DataEnvelope<List<ArchivableRecordDto>>>

    /**
     * Unlike the other archive calls, the product routes have no organization segment and address
     * the product by a bare id.
     */
    @DELETE("products/{id}/archive") suspend fun archiveProduct(
        @Path("id") productId: String): Response<DataEnvelope<ArchivableRecordDto>>

    /**
     * Counterpart of archiveProduct, with an empty-map default body.
     */
    @POST("products/{id}/restore") suspend fun restoreProduct(
        @Path("id") productId: String, @Body body: Map<String, String> = emptyMap()): Response<DataEnvelope<ArchivableRecordDto>>

    /**
     * Same DELETE-as-archive shape as archiveSupplier, returning the branch record.
     */
    @DELETE("organizations/{orgId}/branches/{branchId}") suspend fun archiveBranch(
        @Path("orgId") organizationId: String,
        @Path("branchId") branchId: String): Response<DataEnvelope<BranchDto>>

    // ---- Supplier Khata detail + profile ----
    @GET("organizations/{orgId}/suppliers/{supplierId}/khata") suspend fun getSupplierKhata(
        @Path("orgId") organizationId: String, @Path("supplierId") supplierId: String,
        @Query("page") page: Int = 1, @Query("limit") limit: Int = 50): Response<DataEnvelope<SupplierKhataDto>>

    /**
     * Returns the supplier profile only; getSupplierKhata fetches the supplier's paged khata
     * separately, 50 rows per page by default.
     */
    @GET("organizations/{orgId}/suppliers/{supplierId}") suspend fun getSupplier(
        @Path("orgId") organizationId: String, @Path("supplierId") supplierId: String): Response<DataEnvelope<SupplierRecordDto>>

    /**
     * PATCH on one supplier, returning the updated SupplierRecordDto.
     */
    @PATCH("organizations/{orgId}/suppliers/{supplierId}") suspend fun updateSupplier(
        @Path("orgId") organizationId: String, @Path("supplierId") supplierId: String,
        @Body request: UpdateSupplierRequestDto): Response<DataEnvelope<SupplierRecordDto>>

    /**
     * status is a raw string sent as given, so the server decides which values it accepts; page 1
     * and limit 100 are the defaults.
     */
    @GET("organizations/{orgId}/suppliers") suspend fun getSuppliersByStatus(
        @Path("orgId") organizationId: String, @Query("status") status: String,
        @Query("page") page: Int = 1, @Query("limit") limit: Int = 100): Response<DataEnvelope<List<SupplierRecordDto>>>

    // ---- Stock transfers + stock-out ----
    @POST("inventory/transfer") suspend fun transferStock(
        @Body request: StockTransferRequestDto): Response<DataEnvelope<StockTransferResultDto>>

    /**
     * Like transferStock, this posts to a route with no organization segment, but its result is
     * untyped JSON instead of a StockTransferResultDto.
     */
    @POST("inventory/stock-out") suspend fun stockOut(
        @Body request: StockOutRequestDto): Response<DataEnvelope<JsonElement>>
}
