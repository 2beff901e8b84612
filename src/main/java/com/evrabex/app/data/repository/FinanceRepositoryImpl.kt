/*
 * Implements FinanceRepository on top of FinanceApiService, turning each endpoint's response into
 * domain models wrapped in Result. Each read method switches to the IO dispatcher, makes one API
 * call, checks that the response succeeded with a non-null body, and maps the DTOs field by field.
 * Amounts become BigDecimal at two decimals with HALF_UP rounding, and amount strings that don't
 * parse become zero. Failed responses become a failure whose message comes from parseErrorMessage,
 * or else a fixed text with the HTTP status code. Exceptions raised inside a read method are
 * caught and returned as failures. Endpoints that return raw JSON are unwrapped from an optional
 * success/data envelope before they are decoded with apiJson.
 */
package com.evrabex.app.data.repository

import com.evrabex.app.data.remote.api.FinanceApiService
import com.evrabex.app.data.remote.dto.ExpenseCategoryDto
import com.evrabex.app.data.remote.dto.JournalEntriesPageDto
import com.evrabex.app.data.remote.dto.LedgerAccountDto
import com.evrabex.app.data.remote.dto.SubscriptionUsageDto
import com.evrabex.app.data.remote.dto.TrialBalanceResponseDto
import com.evrabex.app.data.remote.dto.apiJson
import com.evrabex.app.domain.model.CustomerKhata
import com.evrabex.app.domain.model.DashboardSummary
import com.evrabex.app.domain.model.ExpenseCategory
import com.evrabex.app.domain.model.ExpenseRecord
import com.evrabex.app.domain.model.JournalEntry
import com.evrabex.app.domain.model.JournalEntryLine
import com.evrabex.app.domain.model.KhataTransaction
import com.evrabex.app.domain.model.LedgerAccount
import com.evrabex.app.domain.model.Member
import com.evrabex.app.domain.model.PaymentRecord
import com.evrabex.app.domain.model.PurchaseItemLine
import com.evrabex.app.domain.model.PurchaseRecord
import com.evrabex.app.domain.model.SubscriptionUsage
import com.evrabex.app.domain.model.Supplier
import com.evrabex.app.domain.model.TrialBalanceReport
import com.evrabex.app.domain.model.TrialBalanceRow
import com.evrabex.app.domain.repository.FinanceRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Holds no state besides the API service, so its methods do not depend on call order and can be
 * called concurrently; the service is internal so code in the same module can reach it directly.
 */
class FinanceRepositoryImpl(
    internal val financeApiService: FinanceApiService
) : FinanceRepository {

    /**
     * Gets a readable message from an HTTP error body: null or blank input gives null, and
     * otherwise the body is parsed as JSON and "message" is tried before "error". For example,
     * {"message":null,"error":"Forbidden"} gives "Forbidden", because JSON null's contentOrNull is
     * null and the elvis moves on to "error". A top-level array, a non-primitive field or
     * malformed JSON gives null, so callers fall back to their own text with the status code.
     */
    internal fun parseErrorMessage(errorBody: String?): String? {
        // Returning early means an empty error stream never reaches the parser, and the caller's
        // fallback message is used.
        if (errorBody.isNullOrBlank()) return null
        return try {
            // A number or boolean under "message" still counts, because contentOrNull returns its
            // text, so {"message":404} gives "404".
            val element = Json.parseToJsonElement(errorBody)
            (element as? JsonObject)?.let { obj ->
                (obj["message"] as? JsonPrimitive)?.contentOrNull
                    ?: (obj["error"] as? JsonPrimitive)?.contentOrNull
            }
        } catch (e: Exception) {
            // Parse errors are swallowed on purpose: an unreadable error body must not replace the
            // HTTP failure with a JSON exception.
            null
        }
    }

    /**
     * Loads one page of a customer's ledger, optionally limited to a date range, and maps its
     * transactions and balances. Every money field is parsed from text the same way, so "12.345"
     * becomes 12.35, "7" becomes 7.00, and an unparsable value becomes 0.00.
     */
    override suspend fun getCustomerKhata(
        organizationId: String,
        customerId: String,
        page: Int,
        limit: Int,
        dateFrom: String?,
        dateTo: String?
    ): Result<CustomerKhata> = withContext(Dispatchers.IO) {
        try {
            val response = financeApiService.getCustomerKhata(
                organizationId,
                customerId,
                page,
                limit,
                dateFrom,
                dateTo
            )
            // Both conditions are needed: a 2xx status with an empty body would otherwise reach
            // the !! below and throw, which the catch would report without a readable message.
            if (response.isSuccessful && response.body() != null) {
                val khataDto = response.body()!!
                // Uses the DTO's resolved lists and values rather than raw fields, so a missing
                // transaction list still maps to whatever resolvedTransactions supplies instead of
                // throwing here.
                val domainTx = khataDto.resolvedTransactions.map { txDto ->
                    KhataTransaction(
                        id = txDto.id,
                        date = txDto.date,
                        entryNumber = txDto.entryNumber,
                        description = txDto.description,
                        sourceType = txDto.sourceType,
                        sourceId = txDto.sourceId,
                        account = txDto.account,
                        debit = (txDto.debit.toBigDecimalOrNull() ?: BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP),
                        credit = (txDto.credit.toBigDecimalOrNull() ?: BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP),
                        runningBalance = (txDto.runningBalance.toBigDecimalOrNull() ?: BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP)
                    )
                }
                // If the returned customer id is blank, the id the caller asked for is used, so
                // CustomerKhata always carries an identifier.
                val resolvedCustomer = khataDto.resolvedCustomer
                Result.success(
                    CustomerKhata(
                        customerId = resolvedCustomer.id.ifBlank { customerId },
                        customerName = resolvedCustomer.name,
                        customerCode = resolvedCustomer.customerCode,
                        openingBalance = (khataDto.resolvedOpeningBalance.toBigDecimalOrNull() ?: BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP),
                        outstanding = (khataDto.resolvedOutstanding.toBigDecimalOrNull() ?: BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP),
                        total = khataDto.resolvedTotal,
                        transactions = domainTx
                    )
                )
            } else {
                // Reads the error stream into a string before parsing; string() consumes the
                // OkHttp response body, so it can be read only once.
                val errorMsg = response.errorBody()?.string()
                // The status code in the fallback text lets a 401 and a 500 be told apart even
                // when the server sent no message.
                Result.failure(Exception(parseErrorMessage(errorMsg) ?: "Failed to load Customer Khata (${response.code()})"))
            }
        } catch (e: Exception) {
            // Network, IO and mapping exceptions all become a failed Result, so callers only need
            // to inspect the Result.
            Result.failure(e)
        }
    }

    /**
     * Runs on the IO dispatcher and returns whatever postCustomerPayment produces. The arguments
     * are passed in a different order than this method declares them, so any change to either
     * signature must keep the positions aligned, especially the several String parameters, which
     * the compiler cannot tell apart.
     */
    override suspend fun collectCustomerPayment(
        organizationId: String,
        branchId: String,
        customerId: String,
        amount: BigDecimal,
        method: String,
        reference: String,
        note: String,
        saleId: String?,
        idempotencyKey: String,
        allocations: List<Pair<String, BigDecimal>>
    ): Result<PaymentRecord> = withContext(Dispatchers.IO) {
        // Allocations are pairs whose second element is a BigDecimal amount; they are forwarded
        // unchanged along with the idempotency key.
        postCustomerPayment(allocations, saleId, amount, branchId, customerId, method, reference, note, idempotencyKey, organizationId)
    }

    /**
     * Lists payments for one customer using the same success check, error handling and exception
     * catch as the other read methods.
     */
    override suspend fun getCustomerPayments(
        organizationId: String,
        customerId: String,
        page: Int,
        limit: Int
    ): Result<List<PaymentRecord>> = withContext(Dispatchers.IO) {
        try {
            // Only incoming payments received from this customer
            val response = financeApiService.getPayments(
                organizationId = organizationId,
                customerId = customerId,
                direction = "RECEIVED",
                page = page,
                limit = limit
            )
            if (response.isSuccessful && response.body() != null) {
                val pagesDto = response.body()!!
                // BigDecimal.valueOf(double) goes through the double's shortest decimal text, so
                // 10.005 becomes 10.005 and then rounds HALF_UP to 10.01; new BigDecimal(10.005)
                // would expose the binary error instead.
                val mapped = pagesDto.data.map { payDto ->
                    PaymentRecord(
                        id = payDto.resolvedId,
                        paymentNumber = payDto.resolvedPaymentNumber,
                        direction = payDto.resolvedDirection,
                        customerId = payDto.resolvedCustomerId,
                        customerName = payDto.resolvedCustomerName,
                        supplierId = payDto.resolvedSupplierId,
                        supplierName = payDto.resolvedSupplierName,
                        amount = BigDecimal.valueOf(payDto.resolvedAmount).setScale(2, RoundingMode.HALF_UP),
                        method = payDto.resolvedMethod,
                        status = payDto.resolvedStatus,
                        reference = payDto.resolvedReference,
                        note = payDto.resolvedNote,
                        createdAt = payDto.resolvedCreatedAt
                    )
                }
                Result.success(mapped)
            } else {
                val errorMsg = response.errorBody()?.string()
                Result.failure(Exception(parseErrorMessage(errorMsg) ?: "Failed to load customer payments (${response.code()})"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Fetches suppliers with an optional search term passed straight to the API; the result is a
     * flat list, and paging information from the DTO is dropped.
     */
    override suspend fun getSuppliers(
        organizationId: String,
        search: String?
    ): Result<List<Supplier>> = withContext(Dispatchers.IO) {
        try {
            val response = financeApiService.getSuppliers(organizationId, search)
            if (response.isSuccessful && response.body() != null) {
                val pageDto = response.body()!!
                // Only the opening balance is converted; the contact fields keep whatever
                // nullability the DTO has.
                val mapped = pageDto.data.map { supDto ->
                    Supplier(
                        id = supDto.id,
                        organizationId = supDto.organizationId,
                        name = supDto.name,
                        phone = supDto.phone,
                        email = supDto.email,
                        contactPerson = supDto.contactPerson,
                        address = supDto.address,
                        openingBalance = BigDecimal.valueOf(supDto.openingBalance).setScale(2, RoundingMode.HALF_UP),
                        notes = supDto.notes,
                        status = supDto.status
                    )
                }
                Result.success(mapped)
            } else {
                val errorMsg = response.errorBody()?.string()
                Result.failure(Exception(parseErrorMessage(errorMsg) ?: "Failed to load suppliers (${response.code()})"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Runs createSupplierResult on the IO dispatcher. The organization id moves from first to last
     * place in that call, so the argument order must follow the helper's signature.
     */
    override suspend fun createSupplier(
        organizationId: String,
        name: String,
        phone: String?,
        email: String?,
        contactPerson: String?,
        address: String?,
        openingBalance: BigDecimal,
        notes: String?
    ): Result<Supplier> = withContext(Dispatchers.IO) {
        // The opening balance is passed as the caller's BigDecimal with its scale unchanged.
        createSupplierResult(name, phone, email, contactPerson, address, openingBalance, notes, organizationId)
    }

    /**
     * Lists purchases using filters that can all be null plus paging; the filters are passed by
     * name, so their order does not matter here.
     */
    override suspend fun getPurchases(
        organizationId: String,
        supplierId: String?,
        branchId: String?,
        status: String?,
        search: String?,
        page: Int,
        limit: Int
    ): Result<List<PurchaseRecord>> = withContext(Dispatchers.IO) {
        try {
            val response = financeApiService.getPurchases(
                organizationId = organizationId,
                supplierId = supplierId,
                branchId = branchId,
                status = status,
                search = search,
                page = page,
                limit = limit
            )
            if (response.isSuccessful && response.body() != null) {
                val pageDto = response.body()!!
                // Branch and supplier names come from nested objects that may be null, and those
                // give null names rather than failures; each of the five amounts is scaled to two
                // decimals separately.
                val mapped = pageDto.data.map { pchDto ->
                    PurchaseRecord(
                        id = pchDto.id,
                        purchaseNumber = pchDto.purchaseNumber,
                        branchId = pchDto.branchId,
                        branchName = pchDto.branch?.name,
                        supplierId = pchDto.supplierId,
                        supplierName = pchDto.supplier?.name,
                        status = pchDto.status,
                        subtotal = BigDecimal.valueOf(pchDto.subtotal).setScale(2, RoundingMode.HALF_UP),
                        discount = BigDecimal.valueOf(pchDto.discount).setScale(2, RoundingMode.HALF_UP),
                        tax = BigDecimal.valueOf(pchDto.tax).setScale(2, RoundingMode.HALF_UP),
                        freight = BigDecimal.valueOf(pchDto.freight).setScale(2, RoundingMode.HALF_UP),
                        total = BigDecimal.valueOf(pchDto.total).setScale(2, RoundingMode.HALF_UP),
                        note = pchDto.note,
                        createdAt = pchDto.createdAt
                    )
                }
                Result.success(mapped)
            } else {
                val errorMsg = response.errorBody()?.string()
                Result.failure(Exception(parseErrorMessage(errorMsg) ?: "Failed to load purchases (${response.code()})"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Runs createPurchaseResult on the IO dispatcher, moving the item lines first and the
     * organization id last; the idempotency key is forwarded unchanged.
     */
    override suspend fun createPurchase(
        organizationId: String,
        branchId: String,
        supplierId: String?,
        items: List<PurchaseItemLine>,
        discount: BigDecimal,
        tax: BigDecimal,
        freight: BigDecimal,
        note: String?,
        idempotencyKey: String
    ): Result<PurchaseRecord> = withContext(Dispatchers.IO) {
        // discount, tax and freight are three BigDecimal arguments next to each other, so swapping
        // their positions here would still compile.
        createPurchaseResult(items, branchId, supplierId, discount, tax, freight, note, idempotencyKey, organizationId)
    }

    /**
     * Fetches expense categories as raw JSON, because the endpoint may or may not wrap them in an
     * envelope.
     */
    override suspend fun getExpenseCategories(organizationId: String): Result<List<ExpenseCategory>> =
        withContext(Dispatchers.IO) {
            try {
                val response = financeApiService.getExpenseCategories(organizationId)
                if (response.isSuccessful && response.body() != null) {
                    val body = response.body()!!
                    // Unwrap the "data" field of a success envelope, otherwise decode the body as is
                    val dataElement = (body as? JsonObject)?.get("data")?.takeIf { it !is JsonNull && body.containsKey("success") } ?: body
                    // With {"success":true,"data":[...]} the array under data is decoded; a bare
                    // array is decoded as it is. An object with data but no success key, or with
                    // data set to null, is decoded whole as a list, and that throws, which the
                    // catch returns as a failure.
                    val list: List<ExpenseCategoryDto> = apiJson.decodeFromJsonElement<List<ExpenseCategoryDto>>(dataElement)
                    // The constructor is called positionally, so the argument order must match
                    // ExpenseCategory; a missing code becomes an empty string.
                    val mapped = list.map { ExpenseCategory(it.id, it.name, it.code ?: "", it.description, it.accountId) }
                    Result.success(mapped)
                } else {
                    val err = response.errorBody()?.string()
                    Result.failure(Exception(parseErrorMessage(err) ?: "Failed to load expense categories (${response.code()})"))
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    /**
     * Lists expenses filtered by category, branch and date range; the page comes from the
     * envelope's items list.
     */
    override suspend fun getExpenses(
        organizationId: String,
        categoryId: String?,
        branchId: String?,
        dateFrom: String?,
        dateTo: String?,
        page: Int,
        limit: Int
    ): Result<List<ExpenseRecord>> = withContext(Dispatchers.IO) {
        try {
            val response = financeApiService.getExpenses(
                organizationId = organizationId,
                categoryId = categoryId,
                branchId = branchId,
                dateFrom = dateFrom,
                dateTo = dateTo,
                page = page,
                limit = limit
            )
            if (response.isSuccessful && response.body() != null) {
                val envelopeDto = response.body()!!
                // The amount goes through the BigDecimal constructor instead of
                // toBigDecimalOrNull, so a value it cannot take throws, and the whole page fails
                // instead of showing zero.
                val mapped = envelopeDto.items.map { expDto ->
                    ExpenseRecord(
                        id = expDto.id,
                        expenseNumber = expDto.expenseNumber,
                        categoryName = expDto.category?.name ?: "Expense",
                        amount = BigDecimal(expDto.amount).setScale(2, RoundingMode.HALF_UP),
                        paymentMethod = expDto.paymentMethod,
                        status = expDto.status,
                        reference = expDto.reference,
                        note = expDto.note,
                        expenseDate = expDto.expenseDate,
                    )
                }
                Result.success(mapped)
            } else {
                val err = response.errorBody()?.string()
                Result.failure(Exception(parseErrorMessage(err) ?: "Failed to load expenses (${response.code()})"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Runs postExpense on the IO dispatcher, with amount first and the organization id last.
     * paymentAccountId, reference, note and the expense date are forwarded unchanged, and null
     * dates and notes are left as null.
     */
    override suspend fun createExpense(
        organizationId: String,
        branchId: String,
        categoryId: String,
        amount: BigDecimal,
        paymentMethod: String,
        paymentAccountId: String,
        reference: String?,
        note: String?,
        expenseDate: String?,
        idempotencyKey: String
    ): Result<ExpenseRecord> = withContext(Dispatchers.IO) {
        // Several neighbouring String arguments (categoryId, paymentMethod, paymentAccountId) can
        // be swapped without a compile error, so keep their positions in step with postExpense.
        postExpense(amount, branchId, expenseDate, categoryId, paymentMethod, paymentAccountId, reference, note, idempotencyKey, organizationId)
    }

    /**
     * Fetches the chart of accounts as raw JSON and decodes it after the same envelope check used
     * for expense categories.
     */
    override suspend fun getLedgerAccounts(organizationId: String): Result<List<LedgerAccount>> =
        withContext(Dispatchers.IO) {
            try {
                val response = financeApiService.getLedgerAccounts(organizationId)
                if (response.isSuccessful && response.body() != null) {
                    val body = response.body()!!
                    // Unwrap the "data" field of a success envelope, otherwise decode the body as is
                    val dataElement = (body as? JsonObject)?.get("data")?.takeIf { it !is JsonNull && body.containsKey("success") } ?: body
                    // A malformed item throws here, so a single bad account makes the whole list
                    // fail.
                    val list: List<LedgerAccountDto> =
                        apiJson.decodeFromJsonElement<List<LedgerAccountDto>>(dataElement)
                    Result.success(
                        list.map {
                            LedgerAccount(
                                id = it.id,
                                code = it.code,
                                name = it.name,
                                type = it.type,
                                category = it.category,
                                isActive = it.isActive,
                            )
                        },
                    )
                } else {
                    val err = response.errorBody()?.string()
                    Result.failure(Exception(parseErrorMessage(err) ?: "Failed to load ledger accounts (${response.code()})"))
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    /**
     * Loads the trial balance as of an optional date and branch, and parses every row and total
     * from text into two-decimal amounts.
     */
    override suspend fun getTrialBalance(
        organizationId: String,
        asOfDate: String?,
        branchId: String?
    ): Result<TrialBalanceReport> = withContext(Dispatchers.IO) {
        try {
            val response = financeApiService.getTrialBalance(organizationId, asOfDate, branchId)
            if (response.isSuccessful && response.body() != null) {
                // A successful response with no data falls back to a default-constructed DTO, so
                // it gives a report built from that DTO's defaults instead of a failure.
                val tbDto = response.body()!!.data ?: TrialBalanceResponseDto()
                val mappedRows = tbDto.rows.map { row ->
                    TrialBalanceRow(
                        accountId = row.accountId,
                        accountCode = row.accountCode,
                        accountName = row.accountName,
                        accountType = row.accountType,
                        totalDebit = (row.totalDebit.toBigDecimalOrNull() ?: BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP),
                        totalCredit = (row.totalCredit.toBigDecimalOrNull() ?: BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP),
                        debitBalance = (row.debitBalance.toBigDecimalOrNull() ?: BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP),
                        creditBalance = (row.creditBalance.toBigDecimalOrNull() ?: BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP)
                    )
                }
                // isBalanced is taken from the server rather than worked out from the totals, so
                // it can disagree with totalDebit and totalCredit if the server's values are
                // inconsistent.
                Result.success(
                    TrialBalanceReport(
                        asOfDate = tbDto.asOfDate,
                        branchId = tbDto.branchId,
                        totalDebit = (tbDto.totalDebit.toBigDecimalOrNull() ?: BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP),
                        totalCredit = (tbDto.totalCredit.toBigDecimalOrNull() ?: BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP),
                        totalDebitBalance = (tbDto.totalDebitBalance.toBigDecimalOrNull() ?: BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP),
                        totalCreditBalance = (tbDto.totalCreditBalance.toBigDecimalOrNull() ?: BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP),
                        isBalanced = tbDto.isBalanced,
                        discrepancy = (tbDto.discrepancy.toBigDecimalOrNull() ?: BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP),
                        rows = mappedRows
                    )
                )
            } else {
                val errorMsg = response.errorBody()?.string()
                Result.failure(Exception(parseErrorMessage(errorMsg) ?: "Failed to load Trial Balance (${response.code()})"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Builds the dashboard summary for an optional date range and branch; every metric the server
     * omits becomes 0.00.
     */
    override suspend fun getDashboardReport(
        organizationId: String,
        startDate: String?,
        endDate: String?,
        branchId: String?
    ): Result<DashboardSummary> = withContext(Dispatchers.IO) {
        try {
            val response = financeApiService.getDashboardReport(organizationId, startDate, endDate, branchId)
            if (response.isSuccessful && response.body() != null) {
                // data is read without a null check, so if it is missing a NullPointerException is
                // thrown, which the catch turns into a failure.
                val dashDto = response.body()!!.data
                Result.success(
                    DashboardSummary(
                        totalSales = BigDecimal.valueOf(dashDto.totalSales ?: 0.0).setScale(2, RoundingMode.HALF_UP),
                        totalCollections = BigDecimal.valueOf(dashDto.totalCollections ?: 0.0).setScale(2, RoundingMode.HALF_UP),
                        totalReceivables = BigDecimal.valueOf(dashDto.totalReceivables ?: 0.0).setScale(2, RoundingMode.HALF_UP),
                        estimatedInventoryValue = BigDecimal.valueOf(dashDto.estimatedInventoryValue ?: 0.0).setScale(2, RoundingMode.HALF_UP),
                        totalExpenses = BigDecimal.valueOf(dashDto.totalExpenses ?: 0.0).setScale(2, RoundingMode.HALF_UP),
                        totalProfit = BigDecimal.valueOf(dashDto.totalProfit ?: 0.0).setScale(2, RoundingMode.HALF_UP)
                    )
                )
            } else {
                val errorMsg = response.errorBody()?.string()
                Result.failure(Exception(parseErrorMessage(errorMsg) ?: "Failed to load Dashboard report (${response.code()})"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Loads one page of journal entries and maps each entry with all its lines.
     */
    override suspend fun getJournalEntries(
        organizationId: String,
        page: Int,
        limit: Int,
    ): Result<List<JournalEntry>> =
        withContext(Dispatchers.IO) {
            try {
                val response = financeApiService.getJournalEntries(organizationId, page, limit)
                if (response.isSuccessful && response.body() != null) {
                    val body = response.body()!!
                    // Unwrap the "data" field of a success envelope, otherwise decode the body as is
                    val dataElement = (body as? JsonObject)?.get("data")?.takeIf { it !is JsonNull && body.containsKey("success") } ?: body
                    // The unwrapped element must be a page object holding entries, not a bare list
                    // as for categories and accounts.
                    val entriesPage = apiJson.decodeFromJsonElement<JournalEntriesPageDto>(dataElement)
                    val list =
                        entriesPage.entries.map { dto ->
                            JournalEntry(
                                id = dto.id,
                                organizationId = dto.organizationId,
                                entryNumber = dto.entryNumber,
                                date = dto.date,
                                description = dto.description,
                                status = dto.status,
                                lines =
                                    dto.lines.map { line ->
                                        JournalEntryLine(
                                            id = line.id,
                                            accountId = line.accountId,
                                            accountName = line.accountName,
                                            accountCode = line.accountCode,
                                            debit = BigDecimal.valueOf(line.debit).setScale(2, RoundingMode.HALF_UP),
                                            credit = BigDecimal.valueOf(line.credit).setScale(2, RoundingMode.HALF_UP),
                                            description = line.description,
                                        )
                                    },
                            )
                        }
                    Result.success(list)
                } else {
                    // Unlike most methods here, the error body is not parsed, so the message is
                    // always the fixed text with the status code.
                    Result.failure(Exception("Failed to load journal entries (${response.code()})"))
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    /**
     * Maps the plan usage counters; the current counts default to 0, while the limits stay null
     * when the server gives none.
     */
    override suspend fun getSubscriptionUsage(organizationId: String): Result<SubscriptionUsage> =
        withContext(Dispatchers.IO) {
            try {
                val response = financeApiService.getSubscriptionUsage(organizationId)
                if (response.isSuccessful && response.body() != null) {
                    val body = response.body()!!
                    // Unwrap the "data" field of a success envelope, otherwise decode the body as is
                    val dataElement = (body as? JsonObject)?.get("data")?.takeIf { it !is JsonNull && body.containsKey("success") } ?: body
                    // branches, staff and products are each optional; a missing block gives a
                    // count of 0 and a null limit for that resource.
                    val dto = apiJson.decodeFromJsonElement<SubscriptionUsageDto>(dataElement)
                    Result.success(
                        SubscriptionUsage(
                            branchCount = dto.branches?.value ?: 0,
                            maxBranches = dto.branches?.limit,
                            staffCount = dto.staff?.value ?: 0,
                            maxStaff = dto.staff?.limit,
                            productCount = dto.products?.value ?: 0,
                            maxProducts = dto.products?.limit,
                        ),
                    )
                } else {
                    Result.failure(Exception("Failed to load subscription usage (${response.code()})"))
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    /**
     * Lists the organization's members and fills in display fallbacks for missing user or role
     * data.
     */
    override suspend fun getMembers(organizationId: String): Result<List<Member>> =
        withContext(Dispatchers.IO) {
            try {
                val response = financeApiService.getMembers(organizationId)
                if (response.isSuccessful && response.body() != null) {
                    // A member without a user becomes "User" with an empty email, and one without
                    // a role becomes "Member"; failures report only the status code.
                    Result.success(
                        response.body()!!.data.map { dto ->
                            Member(
                                id = dto.id,
                                organizationId = dto.organizationId,
                                userId = dto.userId,
                                name = dto.user?.name ?: "User",
                                email = dto.user?.email ?: "",
                                roleName = dto.role?.name ?: "Member",
                            )
                        },
                    )
                } else {
                    Result.failure(Exception("Failed to load team members (${response.code()})"))
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
}
