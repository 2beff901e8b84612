/*
 * Defines the Retrofit calls for an organization's loans, reports, customer khata, ledger, journal
 * entries, expenses, members, subscription usage, suppliers, purchases and payments. Every path
 * begins with organizations/{orgId}, so each call needs the organization id, which Retrofit
 * URL-encodes into the path. Optional filters are nullable query parameters that Retrofit leaves
 * out of the URL when null. Page and limit have Kotlin defaults, so callers can omit them.
 */
package com.evrabex.app.data.remote.api

import com.evrabex.app.data.remote.dto.CreateExpenseRequestDto
import com.evrabex.app.data.remote.dto.CreateLoanRequestDto
import com.evrabex.app.data.remote.dto.CreateManualJournalEntryRequestDto
import com.evrabex.app.data.remote.dto.CreatePaymentRequestDto
import com.evrabex.app.data.remote.dto.CreatePurchaseRequestDto
import com.evrabex.app.data.remote.dto.CreateSupplierRequestDto
import com.evrabex.app.data.remote.dto.CustomerKhataResponseDto
import com.evrabex.app.data.remote.dto.DashboardReportEnvelope
import com.evrabex.app.data.remote.dto.ExpensesEnvelopeDto
import com.evrabex.app.data.remote.dto.LoansListEnvelopeDto
import com.evrabex.app.data.remote.dto.MembersResponseDto
import com.evrabex.app.data.remote.dto.PaymentDto
import com.evrabex.app.data.remote.dto.PaymentsPageDto
import com.evrabex.app.data.remote.dto.PurchasesPageDto
import com.evrabex.app.data.remote.dto.RecordLoanPaymentRequestDto
import com.evrabex.app.data.remote.dto.SalesSummaryEnvelopeDto
import com.evrabex.app.data.remote.dto.SingleLoanEnvelopeDto
import com.evrabex.app.data.remote.dto.SuppliersPageDto
import com.evrabex.app.data.remote.dto.TrialBalanceEnvelope
import kotlinx.serialization.json.JsonElement
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * These calls mostly return dedicated envelope DTOs or raw JsonElement rather than DataEnvelope, so
 * each caller unwraps its own shape. Every call returns Response, so HTTP errors arrive as values,
 * not exceptions.
 */
interface FinanceApiService {

    @GET("organizations/{orgId}/loans")
    suspend fun getLoans(@Path("orgId") organizationId: String): Response<LoansListEnvelopeDto>

    /**
     * Creating a loan and recording a payment against a loan both decode a SingleLoanEnvelopeDto,
     * so a payment reply has the same shape as a create reply.
     */
    @POST("organizations/{orgId}/loans")
    suspend fun createLoan(
        @Path("orgId") organizationId: String,
        @Body request: CreateLoanRequestDto,
    ): Response<SingleLoanEnvelopeDto>

    @POST("organizations/{orgId}/loans/{loanId}/payments")
    suspend fun recordLoanPayment(
        @Path("orgId") organizationId: String,
        @Path("loanId") loanId: String,
        @Body request: RecordLoanPaymentRequestDto,
    ): Response<SingleLoanEnvelopeDto>

    /**
     * The reply body is read as Unit, so only the status code tells the caller whether the delete
     * succeeded.
     */
    @DELETE("organizations/{orgId}/loans/{loanId}")
    suspend fun deleteLoan(
        @Path("orgId") organizationId: String,
        @Path("loanId") loanId: String,
    ): Response<Unit>

    /**
     * Start date, end date and branch are all optional; when all three are null, the request
     * carries only the path.
     */
    @GET("organizations/{orgId}/reports/dashboard")
    suspend fun getDashboardReport(
        @Path("orgId") organizationId: String,
        @Query("startDate") startDate: String? = null,
        @Query("endDate") endDate: String? = null,
        @Query("branchId") branchId: String? = null,
    ): Response<DashboardReportEnvelope>

    @GET("organizations/{orgId}/reports/sales")
    suspend fun getSalesSummaryReport(
        @Path("orgId") organizationId: String,
        @Query("startDate") startDate: String? = null,
        @Query("endDate") endDate: String? = null,
        @Query("branchId") branchId: String? = null,
    ): Response<SalesSummaryEnvelopeDto>

    /**
     * This call names its date filters dateFrom and dateTo, while the report and payment calls use
     * startDate and endDate, and each name must match what its endpoint reads. When paging is not
     * given, it requests page 1 with a limit of 20.
     */
    @GET("organizations/{orgId}/customers/{customerId}/khata")
    suspend fun getCustomerKhata(
        @Path("orgId") organizationId: String,
        @Path("customerId") customerId: String,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 20,
        @Query("dateFrom") dateFrom: String? = null,
        @Query("dateTo") dateTo: String? = null,
    ): Response<CustomerKhataResponseDto>

    /**
     * A single asOfDate takes the place of a date range here, and leaving it null omits it from
     * the query.
     */
    @GET("organizations/{orgId}/ledger/trial-balance")
    suspend fun getTrialBalance(
        @Path("orgId") organizationId: String,
        @Query("asOfDate") asOfDate: String? = null,
        @Query("branchId") branchId: String? = null,
    ): Response<TrialBalanceEnvelope>

    /**
     * Ledger accounts, journal entries, expense categories and subscription usage come back as raw
     * JsonElement, so their field names are checked only where a caller walks the tree, not at
     * decode time.
     */
    @GET("organizations/{orgId}/ledger/accounts")
    suspend fun getLedgerAccounts(@Path("orgId") organizationId: String): Response<JsonElement>

    @GET("organizations/{orgId}/journal-entries")
    suspend fun getJournalEntries(
        @Path("orgId") organizationId: String,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 20,
    ): Response<JsonElement>

    /**
     * The body is again Unit, so a caller learns of success only from the status code.
     */
    @POST("organizations/{orgId}/journal-entries")
    suspend fun createManualJournalEntry(
        @Path("orgId") organizationId: String,
        @Body request: CreateManualJournalEntryRequestDto,
    ): Response<Unit>

    @GET("organizations/{orgId}/expenses/categories")
    suspend fun getExpenseCategories(@Path("orgId") organizationId: String): Response<JsonElement>

    /**
     * All four filters are independent nullable queries, so any combination may be sent, for
     * example categoryId alone with page 2.
     */
    @GET("organizations/{orgId}/expenses")
    suspend fun getExpenses(
        @Path("orgId") organizationId: String,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 20,
        @Query("categoryId") categoryId: String? = null,
        @Query("branchId") branchId: String? = null,
        @Query("dateFrom") dateFrom: String? = null,
        @Query("dateTo") dateTo: String? = null,
    ): Response<ExpensesEnvelopeDto>

    /**
     * The create calls for expenses, suppliers and purchases return JsonElement, while their list
     * calls decode typed page DTOs.
     */
    @POST("organizations/{orgId}/expenses")
    suspend fun createExpense(
        @Path("orgId") organizationId: String,
        @Body request: CreateExpenseRequestDto,
    ): Response<JsonElement>

    /**
     * Members decode into MembersResponseDto, and this call takes no paging parameters.
     */
    @GET("organizations/{orgId}/members")
    suspend fun getMembers(@Path("orgId") organizationId: String): Response<MembersResponseDto>

    @GET("organizations/{orgId}/subscription/usage")
    suspend fun getSubscriptionUsage(@Path("orgId") organizationId: String): Response<JsonElement>

    /**
     * Suppliers default to 50 per page, while the other paged finance lists default to 20.
     */
    @GET("organizations/{orgId}/suppliers")
    suspend fun getSuppliers(
        @Path("orgId") organizationId: String,
        @Query("search") search: String? = null,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 50,
    ): Response<SuppliersPageDto>

    @POST("organizations/{orgId}/suppliers")
    suspend fun createSupplier(
        @Path("orgId") organizationId: String,
        @Body request: CreateSupplierRequestDto,
    ): Response<JsonElement>

    /**
     * Status and search are passed as free strings, and the interface does not restrict which
     * values are sent.
     */
    @GET("organizations/{orgId}/purchases")
    suspend fun getPurchases(
        @Path("orgId") organizationId: String,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 20,
        @Query("supplierId") supplierId: String? = null,
        @Query("branchId") branchId: String? = null,
        @Query("status") status: String? = null,
        @Query("search") search: String? = null,
    ): Response<PurchasesPageDto>

    @POST("organizations/{orgId}/purchases")
    suspend fun createPurchase(
        @Path("orgId") organizationId: String,
        @Body request: CreatePurchaseRequestDto,
    ): Response<JsonElement>

    /**
     * Direction is a free string, and customerId and supplierId are separate filters, so a caller
     * may send either, both or neither.
     */
    @GET("organizations/{orgId}/payments")
    suspend fun getPayments(
        @Path("orgId") organizationId: String,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 20,
        @Query("customerId") customerId: String? = null,
        @Query("supplierId") supplierId: String? = null,
        @Query("direction") direction: String? = null,
        @Query("startDate") startDate: String? = null,
        @Query("endDate") endDate: String? = null,
    ): Response<PaymentsPageDto>

    /**
     * Unlike the other create calls, the payment reply decodes straight into PaymentDto with no
     * envelope type around it.
     */
    @POST("organizations/{orgId}/payments")
    suspend fun createPayment(
        @Path("orgId") organizationId: String,
        @Body request: CreatePaymentRequestDto,
    ): Response<PaymentDto>
}
