/*
 * Turns each repository operation into a remote call through the API service, converts the
 * response into domain models and returns every outcome as a Kotlin Result. Public operations
 * first check their inputs and return a failure without touching the network when a check fails.
 * They then hand a request lambda either to fetch, which also takes a transform for the unwrapped
 * data, or to perform, which reports only success or failure. Both switch to ioDispatcher and
 * delegate to fetchBlock or performBlock, which turn HTTP errors, missing data and thrown
 * exceptions into failures, using parseApiErrorMessage to pull a server message out of the error
 * body. Amounts arriving as Double are normalised to two-decimal BigDecimal by toMoney, and
 * customer and product archiving update local data only after the server call has succeeded.
 */
package com.evrabex.app.data.repository

import com.evrabex.app.data.local.dao.CustomerDao
import com.evrabex.app.data.local.dao.ProductDao
import com.evrabex.app.data.remote.api.OperationsApiService
import com.evrabex.app.data.remote.dto.AccountRecordDto
import com.evrabex.app.data.remote.dto.AddMemberRequestDto
import com.evrabex.app.data.remote.dto.BillingInvoiceDto
import com.evrabex.app.data.remote.dto.CancelSubscriptionRequestDto
import com.evrabex.app.data.remote.dto.CheckoutSessionDto
import com.evrabex.app.data.remote.dto.CreateAccountRequestDto
import com.evrabex.app.data.remote.dto.CreateExpenseCategoryRequestDto
import com.evrabex.app.data.remote.dto.CreateJournalEntryRequestDto
import com.evrabex.app.data.remote.dto.CreateSaleReturnRequestDto
import com.evrabex.app.data.remote.dto.DataEnvelope
import com.evrabex.app.data.remote.dto.ExpenseCategoryRecordDto
import com.evrabex.app.data.remote.dto.InvoiceCheckoutRequestDto
import com.evrabex.app.data.remote.dto.JournalEntryLineRequestDto
import com.evrabex.app.data.remote.dto.ManualChangePlanRequestDto
import com.evrabex.app.data.remote.dto.ManualInvoicePaymentRequestDto
import com.evrabex.app.data.remote.dto.OrganizationRecordDto
import com.evrabex.app.data.remote.dto.PlanRecordDto
import com.evrabex.app.data.remote.dto.PurchaseDetailDto
import com.evrabex.app.data.remote.dto.ReasonRequestDto
import com.evrabex.app.data.remote.dto.SaleDetailDto
import com.evrabex.app.data.remote.dto.SaleReturnItemRequestDto
import com.evrabex.app.data.remote.dto.StockOutRequestDto
import com.evrabex.app.data.remote.dto.StockTransferRequestDto
import com.evrabex.app.data.remote.dto.SubscriptionCheckoutRequestDto
import com.evrabex.app.data.remote.dto.SubscriptionRecordDto
import com.evrabex.app.data.remote.dto.SupplierRecordDto
import com.evrabex.app.data.remote.dto.TransferItemRequestDto
import com.evrabex.app.data.remote.dto.UpdateAccountRequestDto
import com.evrabex.app.data.remote.dto.UpdateBranchRequestDto
import com.evrabex.app.data.remote.dto.UpdateExpenseCategoryRequestDto
import com.evrabex.app.data.remote.dto.UpdateOrganizationRequestDto
import com.evrabex.app.data.remote.dto.UpdateSupplierRequestDto
import com.evrabex.app.domain.model.AccountBalance
import com.evrabex.app.domain.model.AccountItem
import com.evrabex.app.domain.model.AccountStatement
import com.evrabex.app.domain.model.AccountStatementLine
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
import com.evrabex.app.domain.model.PartyLedgerLine
import com.evrabex.app.domain.model.ProductProfitRow
import com.evrabex.app.domain.model.ProductProfitabilityReport
import com.evrabex.app.domain.model.ProfitLossReport
import com.evrabex.app.domain.model.PurchaseDetail
import com.evrabex.app.domain.model.PurchaseDetailLine
import com.evrabex.app.domain.model.PurchasesReport
import com.evrabex.app.domain.model.ReportLine
import com.evrabex.app.domain.model.ReturnSettlement
import com.evrabex.app.domain.model.RoleItem
import com.evrabex.app.domain.model.SaleDetail
import com.evrabex.app.domain.model.SaleDetailLine
import com.evrabex.app.domain.model.SaleReturnResult
import com.evrabex.app.domain.model.SupplierKhata
import com.evrabex.app.domain.model.SupplierProfile
import com.evrabex.app.domain.model.UsageMetric
import com.evrabex.app.domain.repository.OperationsRepository
import com.evrabex.app.domain.repository.ReportRange
import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import retrofit2.Response

// Private helpers that run remote requests on the IO dispatcher and mappers that turn
// remote records into domain models.
class OperationsRepositoryImpl(
  internal val api: OperationsApiService,
  internal val productDao: ProductDao? = null,
  internal val customerDao: CustomerDao? = null,
  private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : OperationsRepository {

  /**
   * Runs a request whose enveloped data is needed. The call, the status check and the transform
   * all run inside withContext(ioDispatcher), so mappers and validations in transform run off the
   * caller's thread, and any exception they throw becomes a failure inside fetchBlock. The T: Any
   * bound keeps the payload type non-nullable, which matches fetchBlock's rule that a null data
   * field is a failure.
   */
  private suspend fun <T: Any, R> fetch(
    failureLabel: String,
    request: suspend () -> Response<DataEnvelope<T>>,
    transform: (T) -> R,
  ): Result<R> =
    withContext(ioDispatcher) {
      // The argument order differs from fetch's own parameters: fetchBlock takes the request first
      // and the label second.
      fetchBlock(request, failureLabel, transform)
    }

  /**
   * Used for calls whose response body is not needed. Success is decided by the HTTP status alone,
   * so a 2xx response with an empty or data-less envelope still yields Result.success(Unit).
   */
  private suspend fun <T: Any> perform(
    failureLabel: String,
    request: suspend () -> Response<DataEnvelope<T>>,
  ): Result<Unit> =
    withContext(ioDispatcher) {
      performBlock(request, failureLabel)
    }

  /**
   * Maps a sale record. customerId prefers the top-level field and falls back to the nested
   * customer's id, so a response that only embeds the customer still links the sale. An item with
   * no product gets a fixed fallback name instead of null, and every money field passes through
   * toMoney, so 10.005 becomes 10.01.
   */
  private fun SaleDetailDto.toDomain(): SaleDetail = SaleDetail(
    id = id,
    saleNumber = saleNumber,
    status = status,
    customerId = customerId ?: customer?.id,
    customerName = customer?.name,
    branchName = branch?.name,
    totalAmount = totalAmount.toMoney(),
    paidAmount = paidAmount.toMoney(),
    createdAt = createdAt,
    lines = items.map { item ->
      SaleDetailLine(
        saleItemId = item.id,
        productId = item.productId,
        productName = item.product?.name ?: "পণ্য",
        quantity = item.quantity,
        returnedQuantity = item.returnedQuantity,
        unitPrice = item.unitPrice.toMoney(),
        lineTotal = item.lineTotal.toMoney(),
      )
    },
  )

  /**
   * Follows the same pattern as the sale mapper but for purchases. All six money fields are
   * rounded to two decimals and lines without a product get the same fallback name; unlike sale
   * lines, purchase lines keep no item or product ids.
   */
  private fun PurchaseDetailDto.toDomain(): PurchaseDetail = PurchaseDetail(
    id = id,
    purchaseNumber = purchaseNumber,
    status = status,
    supplierName = supplier?.name,
    branchName = branch?.name,
    subtotal = subtotal.toMoney(),
    discount = discount.toMoney(),
    tax = tax.toMoney(),
    freight = freight.toMoney(),
    total = total.toMoney(),
    paidAmount = paidAmount.toMoney(),
    note = note,
    createdAt = createdAt,
    lines = items.map { item ->
      PurchaseDetailLine(
        productName = item.product?.name ?: "পণ্য",
        quantity = item.quantity,
        unitCost = item.unitCost.toMoney(),
        lineTotal = item.lineTotal.toMoney(),
      )
    },
  )

  private fun ExpenseCategoryRecordDto.toDomain(): ExpenseCategoryItem = ExpenseCategoryItem(
    id = id,
    name = name,
    code = code,
    description = description,
    isActive = isActive,
  )

  /**
   * Only openingBalance is converted; all other supplier fields are copied as they arrive.
   */
  private fun SupplierRecordDto.toDomain(): SupplierProfile = SupplierProfile(
    id = id,
    name = name,
    supplierCode = supplierCode,
    phone = phone,
    email = email,
    contactPerson = contactPerson,
    address = address,
    notes = notes,
    openingBalance = openingBalance.toMoney(),
    status = status,
  )

  private fun AccountRecordDto.toDomain(): AccountItem = AccountItem(
    id = id,
    code = code,
    name = name,
    type = type,
    category = category,
    isActive = isActive,
    isSystem = isSystem,
  )

  /**
   * Keeps all three cycle prices side by side, each rounded to two decimals; this mapper does not
   * pick a price for any BillingCycle.
   */
  private fun PlanRecordDto.toDomain(): BillingPlan = BillingPlan(
    code = code,
    name = name,
    description = description,
    priceMonthly = priceMonthly.toMoney(),
    priceSixMonths = priceSixMonths.toMoney(),
    priceYearly = priceYearly.toMoney(),
    currency = currency,
    maxBranches = maxBranches,
    maxStaff = maxStaff,
    maxProducts = maxProducts,
  )

  /**
   * planCode prefers the record's own field and falls back to the embedded plan's code. planName
   * comes only from the embedded plan, so it is null whenever no plan object is present.
   */
  private fun SubscriptionRecordDto.toDomain(): CurrentSubscription = CurrentSubscription(
    planCode = planCode ?: plan?.code,
    planName = plan?.name,
    status = status,
    billingCycle = billingCycle,
    currentPeriodEnd = currentPeriodEnd,
    cancelAtPeriodEnd = cancelAtPeriodEnd,
    trialEnd = trialEnd,
  )

  /**
   * An invoice without a plan name shows its plan code instead; for example, planName null and
   * planCode "PRO" gives "PRO".
   */
  private fun BillingInvoiceDto.toDomain(): BillingInvoice = BillingInvoice(
    id = id,
    invoiceNumber = invoiceNumber,
    planName = planName ?: planCode,
    billingCycle = billingCycle,
    amount = amount.toMoney(),
    currency = currency,
    status = status,
    paidAt = paidAt,
    dueDate = dueDate,
    provider = provider,
    transactionId = transactionId,
    createdAt = createdAt,
  )

  /**
   * Throws instead of returning a failure. It is only called inside fetch transforms, so
   * fetchBlock catches the IllegalArgumentException raised by require and returns it as
   * Result.failure carrying the require message.
   */
  private fun CheckoutSessionDto.toDomain(): CheckoutSession {
    require(checkoutUrl.startsWith("https://")) { "পেমেন্ট লিংক পাওয়া যায়নি" }
    return CheckoutSession(checkoutUrl = checkoutUrl, invoiceNumber = invoiceNumber, amount = amount.toMoney())
  }

  private fun OrganizationRecordDto.toDomain(): OrganizationProfile = OrganizationProfile(
    id = id,
    name = name,
    slug = slug,
    status = status,
  )

    /**
     * A success response with no data fails with a message that begins with this label, through
     * fetchBlock.
     */
    override suspend fun getSaleDetail(organizationId: String, saleId: String): Result<SaleDetail> =
        fetch(
            failureLabel = "বিক্রির তথ্য লোড হয়নি",
            request = { api.getSaleDetail(organizationId, saleId) },
            transform = { it.toDomain() },
        )

    /**
     * Maps every sale in the returned list; an empty list is a success with an empty result, not a
     * failure.
     */
    override suspend fun getCustomerSales(organizationId: String, customerId: String): Result<List<SaleDetail>> =
        fetch(
            failureLabel = "গ্রাহকের বিক্রি লোড হয়নি",
            request = { api.getSalesForCustomer(organizationId, customerId) },
            transform = { list -> list.map { it.toDomain() } },
        )

    /**
     * An empty or whitespace-only reason is sent as null, so "" and "  " both reach the server as
     * no reason; a non-blank reason is sent untrimmed.
     */
    override suspend fun cancelSale(organizationId: String, saleId: String, reason: String): Result<Unit> =
        perform(
            failureLabel = "বিক্রি বাতিল হয়নি",
            request = { api.cancelSale(organizationId, saleId, ReasonRequestDto(reason.takeIf { !it.isBlank() })) },
        )

    /**
     * Sends a return for the items with a positive quantity; fails without calling the API
     * when no such item is given. A blank reason is sent as null.
     */
    override suspend fun returnSaleItems(
        organizationId: String,
        saleId: String,
        quantities: Map<String, Double>,
        settlement: ReturnSettlement,
        reason: String?,
        idempotencyKey: String,
    ): Result<SaleReturnResult> {
        // Entries with a quantity of zero or below are dropped before the request is built, and
        // map keys are used as sale item ids. For example, {a=2.0, b=0.0, c=-1.0} sends only a
        // with 2.0.
        val items = quantities
            .filter { it.value > 0.0 }
            .map { (itemId, qty) -> SaleReturnItemRequestDto(itemId, qty) }
        if (items.isEmpty()) {
            return Result.failure(IllegalArgumentException("ফেরতের জন্য অন্তত একটি পণ্যের পরিমাণ দিন"))
        }
        // settlement is sent in its apiValue form, and idempotencyKey is passed through unchanged.
        val body = CreateSaleReturnRequestDto(
            items = items,
            settlement = settlement.apiValue,
            reason = reason?.takeIf { !it.isBlank() },
            idempotencyKey = idempotencyKey,
        )
        // Only the id, the return number and the total are kept from the response, with the total
        // rounded to two decimals.
        return fetch(
            failureLabel = "ফেরত নেওয়া যায়নি",
            request = { api.createSaleReturn(organizationId, saleId, body) },
            transform = {
                SaleReturnResult(
                    id = it.id,
                    returnNumber = it.returnNumber,
                    totalAmount = it.totalAmount.toMoney(),
                )
            },
        )
    }


    override suspend fun getPurchaseDetail(
        organizationId: String,
        purchaseId: String,
    ): Result<PurchaseDetail> = fetch(
        failureLabel = "ক্রয়ের তথ্য লোড হয়নি",
        request = { api.getPurchaseDetail(organizationId, purchaseId) },
    ) { it.toDomain() }

    /**
     * The supplier id is only passed to the API; each returned purchase goes through the same
     * mapper as getPurchaseDetail.
     */
    override suspend fun getSupplierPurchases(
        organizationId: String,
        supplierId: String,
    ): Result<List<PurchaseDetail>> = fetch(
        failureLabel = "সাপ্লায়ারের ক্রয় লোড হয়নি",
        request = { api.getPurchasesForSupplier(organizationId, supplierId) },
    ) { list -> list.map { it.toDomain() } }

    /**
     * Uses the same blank-reason rule as cancelSale: whitespace-only becomes null, and other text
     * is sent untrimmed.
     */
    override suspend fun cancelPurchase(
        organizationId: String,
        purchaseId: String,
        reason: String,
    ): Result<Unit> = perform(
        failureLabel = "ক্রয় বাতিল হয়নি",
    ) { api.cancelPurchase(organizationId, purchaseId, ReasonRequestDto(reason.takeIf { it.isNotBlank() })) }

    override suspend fun getExpenseCategories(organizationId: String): Result<List<ExpenseCategoryItem>> = fetch(
        failureLabel = "খরচের ক্যাটাগরি লোড হয়নি",
        request = { api.getExpenseCategories(organizationId) },
    ) { list -> list.map { it.toDomain() } }


    // ── Expense categories ──────────────────────────────────────────────────
    override suspend fun createExpenseCategory(
        organizationId: String,
        name: String,
        code: String,
        description: String?,
        expenseAccountId: String,
    ): Result<ExpenseCategoryItem> {
        // Both checks run on the raw values, so " " fails; trimming happens only when the request
        // body is built.
        if (name.isBlank() || code.isBlank()) return Result.failure(IllegalArgumentException("নাম ও কোড দুটোই লাগবে"))
        // The code is trimmed and uppercased with Kotlin's locale-independent uppercase, so " fuel
        // " is sent as "FUEL". A blank description becomes null, and expenseAccountId is passed
        // without any check.
        return fetch(
            "ক্যাটাগরি তৈরি হয়নি",
            { api.createExpenseCategory(organizationId, CreateExpenseCategoryRequestDto(name = name.trim(), code = code.trim().uppercase(), description = description?.takeIf { it.isNotBlank() }, expenseAccountId = expenseAccountId)) },
            { it.toDomain() },
        )
    }

    /**
     * Only isActive is named, so every other field of UpdateExpenseCategoryRequestDto keeps its
     * declared default.
     */
    override suspend fun setExpenseCategoryActive(organizationId: String, categoryId: String, isActive: Boolean): Result<Unit> =
        perform("ক্যাটাগরি আপডেট হয়নি", { api.updateExpenseCategory(organizationId, categoryId, UpdateExpenseCategoryRequestDto(isActive = isActive)) })

    // ── Expense cancel ──────────────────────────────────────────────────────
    override suspend fun cancelExpense(organizationId: String, expenseId: String, reason: String): Result<Unit> =
        perform("খরচ বাতিল হয়নি", { api.cancelExpense(organizationId, expenseId, ReasonRequestDto(reason.takeIf { it.isNotBlank() })) })

    /**
     * The status string is passed through unchanged, and each returned record is mapped one to
     * one.
     */
    override suspend fun getSuppliersByStatus(organizationId: String, status: String): Result<List<SupplierProfile>> =
        fetch("সাপ্লায়ার লোড হয়নি", { api.getSuppliersByStatus(organizationId, status) }, { it.map { r -> r.toDomain() } })


    override suspend fun getSupplier(organizationId: String, supplierId: String): Result<SupplierProfile> = fetch(
        failureLabel = "সাপ্লায়ারের তথ্য লোড হয়নি",
        request = { api.getSupplier(organizationId, supplierId) },
        transform = { it.toDomain() },
    )

    override suspend fun updateSupplier(
        organizationId: String,
        supplierId: String,
        name: String,
        phone: String?,
        email: String?,
        contactPerson: String?,
        address: String?,
        notes: String?,
    ): Result<SupplierProfile> {
        // The name is the only required field and is trimmed before sending.
        if (name.isBlank()) return Result.failure(IllegalArgumentException("সাপ্লায়ারের নাম লাগবে"))

        // Blank optional fields are sent as null
        val request = UpdateSupplierRequestDto(
            name = name.trim(),
            phone = phone?.takeIf { it.isNotBlank() },
            email = email?.takeIf { it.isNotBlank() },
            contactPerson = contactPerson?.takeIf { it.isNotBlank() },
            address = address?.takeIf { it.isNotBlank() },
            notes = notes?.takeIf { it.isNotBlank() },
        )
        // The value returned is the supplier record from the response, mapped to the domain model,
        // not the values that were sent.
        return fetch(
            failureLabel = "সাপ্লায়ার আপডেট হয়নি",
            request = { api.updateSupplier(organizationId, supplierId, request) },
            transform = { it.toDomain() },
        )
    }

    override suspend fun archiveSupplier(organizationId: String, supplierId: String): Result<Unit> = perform(
        failureLabel = "সাপ্লায়ার আর্কাইভ হয়নি",
    ) { api.archiveSupplier(organizationId, supplierId) }

    override suspend fun restoreSupplier(organizationId: String, supplierId: String): Result<Unit> = perform(
        failureLabel = "সাপ্লায়ার ফেরত আনা যায়নি",
    ) { api.restoreSupplier(organizationId, supplierId) }


    /**
     * The outstanding total and each ledger line's debit, credit and running balance pass through
     * toMoney; lines keep the order the server returned them in.
     */
    override suspend fun getSupplierKhata(
        organizationId: String,
        supplierId: String,
    ): Result<SupplierKhata> = fetch("সাপ্লায়ারের খাতা লোড হয়নি", {
        api.getSupplierKhata(organizationId, supplierId)
    }) { dto ->
        SupplierKhata(
            outstanding = dto.outstanding.toMoney(),
            lines = dto.transactions.map { line ->
                PartyLedgerLine(
                    id = line.id,
                    date = line.date,
                    entryNumber = line.entryNumber,
                    description = line.description,
                    debit = line.debit.toMoney(),
                    credit = line.credit.toMoney(),
                    runningBalance = line.runningBalance.toMoney(),
                )
            },
        )
    }

    /**
     * The local archive depends on the remote outcome, so a failed or throwing request leaves
     * local customer data unchanged.
     */
    override suspend fun archiveCustomer(organizationId: String, customerId: String): Result<Unit> {
        val remote = perform("গ্রাহক আর্কাইভ হয়নি") { api.archiveCustomer(organizationId, customerId) }
        // Mirror the archive locally only once the server accepted it
        if (remote.isSuccess) {
            // The DAO write runs on ioDispatcher.
            withContext(ioDispatcher) { archiveCustomerLocally(customerId, organizationId) }
        }
        // The remote Result is returned as it is after the local step.
        return remote
    }

    /**
     * A blank search is sent as null, and no organization id is passed on this call. Each product
     * keeps only the listed fields, with the selling price rounded to two decimals.
     */
    override suspend fun getProductsByStatus(status: String, search: String?): Result<List<CatalogItem>> =
        fetch("পণ্য লোড হয়নি", { api.getProductsByStatus(status, search?.takeIf { it.isNotBlank() }) }) { list ->
            list.map { dto ->
                CatalogItem(dto.id, dto.name, dto.sku, dto.barcode, dto.sellingPrice.toMoney(), dto.unit, dto.status)
            }
        }

    /**
     * The remote call uses only the product id; organizationId is used solely for the local status
     * update after success.
     */
    override suspend fun archiveProduct(organizationId: String, productId: String): Result<Unit> =
        setLocalProductStatusAfter(organizationId, productId, "DISCONTINUED") {
            perform("পণ্য আর্কাইভ হয়নি") { api.archiveProduct(productId) }
        }


    /**
     * Mirrors archiveProduct, but the local status set on success is "ACTIVE".
     */
    override suspend fun restoreProduct(organizationId: String, productId: String): Result<Unit> =
        setLocalProductStatusAfter(organizationId, productId, "ACTIVE") {
            perform("পণ্য ফেরত আনা যায়নি") { api.restoreProduct(productId) }
        }

    // Runs the remote action and, only if it succeeded, mirrors the new status into the local product data.
    private suspend fun setLocalProductStatusAfter(
        organizationId: String,
        productId: String,
        status: String,
        action: suspend () -> Result<Unit>,
    ): Result<Unit> {
        // The action runs in the caller's context; the perform call inside it switches to
        // ioDispatcher on its own.
        val result = action()
        if (result.isSuccess) {
            // The local write needs its own switch to ioDispatcher because perform has already
            // returned to the caller's context by this point.
            withContext(ioDispatcher) {
                markProductStatusLocally(productId, organizationId, status)
            }
        }
        return result
    }

    override suspend fun stockOut(
        branchId: String,
        productId: String,
        quantity: Double,
        note: String?,
        idempotencyKey: String,
    ): Result<Unit> {
        // Zero and negative quantities fail before any request is made; fractional amounts such as
        // 0.5 are accepted.
        if (quantity <= 0.0) return Result.failure(IllegalArgumentException("সঠিক পরিমাণ লিখুন"))
        return perform("স্টক আউট হয়নি") {
            api.stockOut(
                StockOutRequestDto(
                    branchId = branchId,
                    productId = productId,
                    quantity = quantity,
                    note = note?.takeIf { it.isNotBlank() },
                    idempotencyKey = idempotencyKey,
                ),
            )
        }
    }

    override suspend fun transferStock(
        fromBranchId: String,
        toBranchId: String,
        items: Map<String, Double>,
        note: String?,
        idempotencyKey: String,
    ): Result<String> {
        // This check comes before the item check, so a same-branch request fails with this message
        // even when every quantity is zero.
        if (fromBranchId == toBranchId) {
            return Result.failure(IllegalArgumentException("একই শাখায় ট্রান্সফার করা যায় না"))
        }
        // Zero and negative quantities are dropped, and keys are product ids, so {p1=3.0, p2=0.0}
        // transfers only p1.
        val lines = items
            .filter { (_, qty) -> qty > 0.0 }
            .map { (productId, qty) -> TransferItemRequestDto(productId, qty) }
        if (lines.isEmpty()) return Result.failure(IllegalArgumentException("অন্তত একটি পণ্যের পরিমাণ দিন"))
        val request = StockTransferRequestDto(
            fromBranchId = fromBranchId,
            toBranchId = toBranchId,
            items = lines,
            note = note?.takeIf { it.isNotBlank() },
            idempotencyKey = idempotencyKey,
        )
        // On success only the transfer id from the response is returned.
        return fetch(
            failureLabel = "স্টক ট্রান্সফার হয়নি",
            request = { api.transferStock(request) },
            transform = { it.transferId },
        )
    }

    /**
     * Implementation of [OperationsRepository] backed by [OperationsApiService].
     */

    override suspend fun updateBranch(
        organizationId: String, branchId: String,
        name: String, code: String, address: String?, phone: String?,
    ): Result<Unit> {
        // Only the name is required and it is trimmed. A blank code, address or phone becomes
        // null, and a non-blank code is sent untrimmed.
        if (name.isBlank()) return Result.failure(IllegalArgumentException("শাখার নাম লাগবে"))
        val body = UpdateBranchRequestDto(
            name = name.trim(), code = code.takeIf { it.isNotBlank() },
            address = address?.takeIf { it.isNotBlank() }, phone = phone?.takeIf { it.isNotBlank() },
        )
        return perform("শাখা আপডেট হয়নি") { api.updateBranch(organizationId, branchId, body) }
    }

    /**
     * There is no local mirroring here, unlike customer and product archiving.
     */
    override suspend fun archiveBranch(organizationId: String, branchId: String): Result<Unit> =
        perform("শাখা বন্ধ করা যায়নি") { api.archiveBranch(organizationId, branchId) }

    // ── Chart of accounts ───────────────────────

    override suspend fun listAccounts(organizationId: String): Result<List<AccountItem>> =
        fetch("হিসাবের তালিকা লোড হয়নি", { api.listAccounts(organizationId) }) { list ->
            list.map { it.toDomain() }.sortedBy { it.name }
        }

    override suspend fun createAccount(
        organizationId: String, code: String, name: String, type: String, category: String,
    ): Result<AccountItem> {
        // The check looks at the untrimmed values, so whitespace-only input fails.
        if (code.isBlank() || name.isBlank()) {
            return Result.failure(IllegalArgumentException("কোড ও নাম দুটোই লাগবে"))
        }
        // Arguments are positional in the order code, name, type, category; code and name are
        // trimmed, while type and category are sent unchecked.
        val body = CreateAccountRequestDto(code.trim(), name.trim(), type, category)
        return fetch("হিসাব তৈরি হয়নি", { api.createAccount(organizationId, body) }) { it.toDomain() }
    }


    // ========== Accounts ==========
    override suspend fun updateAccount(
        organizationId: String,
        accountId: String,
        name: String?,
        isActive: Boolean?,
    ): Result<AccountItem> = fetch("হিসাব আপডেট হয়নি", {
        // A null, empty or whitespace-only name becomes null after trimming, so name = "  " with
        // isActive = false sends a null name and only the flag. This code runs inside the request
        // lambda, so it executes on ioDispatcher.
        val nameParam = name?.trim()?.takeIf { it.isNotBlank() }
        api.updateAccount(
            organizationId = organizationId,
            accountId = accountId,
            request = UpdateAccountRequestDto(name = nameParam, isActive = isActive),
        )
    }) { it.toDomain() }

    /**
     * The totals and the balance are each rounded on their own; the balance is taken from the
     * response and not recomputed from the totals.
     */
    override suspend fun getAccountBalance(
        organizationId: String,
        accountId: String,
    ): Result<AccountBalance> = fetch("ব্যালান্স লোড হয়নি", {
        api.getAccountBalance(organizationId, accountId)
    }) { dto ->
        AccountBalance(
            totalDebit = dto.totalDebit.toMoney(),
            totalCredit = dto.totalCredit.toMoney(),
            balance = dto.balance.toMoney(),
        )
    }

    /**
     * page, dateFrom and dateTo are passed through, with null dates staying null. Each line's
     * description prefers its line-level text and falls back to the entry's description; total is
     * copied unchanged.
     */
    override suspend fun getAccountStatement(
        organizationId: String,
        accountId: String,
        dateFrom: String?,
        dateTo: String?,
        page: Int,
    ): Result<AccountStatement> = fetch("হিসাবের লেনদেন লোড হয়নি", {
        api.getAccountLedger(
            organizationId = organizationId,
            accountId = accountId,
            page = page,
            dateFrom = dateFrom,
            dateTo = dateTo,
        )
    }) { dto ->
        AccountStatement(
            total = dto.total,
            lines = dto.transactions.map { tx ->
                AccountStatementLine(
                    id = tx.id,
                    date = tx.date,
                    entryNumber = tx.entryNumber,
                    description = tx.lineDescription ?: tx.description,
                    sourceType = tx.sourceType,
                    debit = tx.debit.toMoney(),
                    credit = tx.credit.toMoney(),
                    runningBalance = tx.runningBalance.toMoney(),
                    status = tx.status,
                )
            },
        )
    }


    override suspend fun postJournalEntry(
        organizationId: String,
        branchId: String?,
        description: String,
        lines: List<JournalLineInput>,
        idempotencyKey: String,
    ): Result<String> {
        // An entry needs at least two lines, a positive debit total and equal debit and credit totals.
        val totalDebit = lines.fold(BigDecimal.ZERO) { acc, line -> acc.add(line.debit) }
        // The sums use BigDecimal, so line amounts add up exactly, and an empty list sums to zero.
        val totalCredit = lines.fold(BigDecimal.ZERO) { acc, line -> acc.add(line.credit) }
        // compareTo is used instead of equals because equals also compares scale, and here 100.0
        // and 100.00 must count as equal. Lines (debit 100, credit 0) and (debit 0, credit 100)
        // pass. A single balanced line, a zero debit total, or debits of 100 against credits of 90
        // each fail with the same message.
        if (lines.size < 2 || totalDebit.signum() <= 0 || totalDebit.compareTo(totalCredit) != 0) {
            return Result.failure(IllegalArgumentException("ডেবিট ও ক্রেডিট সমান হতে হবে"))
        }
        val request = CreateJournalEntryRequestDto(
            branchId = branchId,
            description = description,
            idempotencyKey = idempotencyKey,
            lines = lines.map {
                // Amounts are converted to Double for the request, so the exact BigDecimal values
                // used in the balance check are not what is sent.
                JournalEntryLineRequestDto(
                    accountId = it.accountId,
                    debit = it.debit.toDouble(),
                    credit = it.credit.toDouble(),
                    description = it.description,
                )
            },
        )
        // On success this returns the entry number from the response.
        return fetch("এন্ট্রি সংরক্ষণ হয়নি", { api.createJournalEntry(organizationId, request) }) {
            it.entryNumber
        }
    }

    override suspend fun reverseJournalEntry(
        organizationId: String,
        entryId: String,
        reason: String,
    ): Result<Unit> {
        // A reason is required here, unlike the cancel operations, and it is sent trimmed.
        if (reason.isBlank()) return Result.failure(IllegalArgumentException("রিভার্স করার কারণ লিখুন"))
        return perform("এন্ট্রি রিভার্স হয়নি") {
            api.reverseJournalEntry(organizationId, entryId, ReasonRequestDto(reason.trim()))
        }
    }

    /**
     * Each total prefers the flat field, then the nested section's total, then 0.0. A response
     * with only revenue.total = 500.0 gives totalRevenue 500.00, and a response with neither gives
     * 0.00. The breakdown lists follow the same flat-then-nested order and default to empty.
     * grossMarginPercent also goes through toMoney, so 33.3333 becomes 33.33.
     */
    override suspend fun getProfitLoss(organizationId: String, range: ReportRange): Result<ProfitLossReport> =
        fetch(
            "লাভ-ক্ষতি লোড হয়নি",
            { api.getProfitLoss(organizationId, range.startDate, range.endDate, range.branchId) },
        ) { dto ->
            ProfitLossReport(
                totalRevenue = (dto.totalRevenue ?: dto.revenue?.total ?: 0.0).toMoney(),
                totalExpense = (dto.totalExpense ?: dto.expense?.total ?: 0.0).toMoney(),
                cogs = dto.cogs.toMoney(),
                grossProfit = dto.grossProfit.toMoney(),
                grossMarginPercent = dto.grossMarginPercent.toMoney(),
                netProfit = dto.netProfit.toMoney(),
                revenues = (dto.revenues ?: dto.revenue?.breakdown ?: emptyList()).map {
                    ReportLine(it.name, it.amount.toMoney())
                },
                expenses = (dto.expenses ?: dto.expense?.breakdown ?: emptyList()).map {
                    ReportLine(it.name, it.amount.toMoney())
                },
            )
        }


    /**
     * The summary figures are copied with money rounding; count is passed as received.
     */
    override suspend fun getPurchasesReport(organizationId: String, range: ReportRange): Result<PurchasesReport> =
        fetch("ক্রয় রিপোর্ট লোড হয়নি", {
            api.getPurchasesReport(organizationId, range.startDate, range.endDate, range.branchId)
        }) { data ->
            PurchasesReport(
                totalPurchases = data.summary.totalPurchases.toMoney(),
                totalPaid = data.summary.totalPaid.toMoney(),
                totalDue = data.summary.totalDue.toMoney(),
                count = data.summary.count,
                bySupplier = data.breakdown.map {
                    // A row with a blank supplier name gets a fixed fallback label, and each row
                    // carries both its total and its due amount.
                    ReportLine(it.supplierName.ifBlank { "সাপ্লায়ার ছাড়া" }, it.total.toMoney(), it.due.toMoney())
                }
            )
        }

    /**
     * Category rows keep the server's order, and nothing is recomputed from them.
     */
    override suspend fun getExpensesReport(organizationId: String, range: ReportRange): Result<ExpensesReport> =
        fetch("খরচ রিপোর্ট লোড হয়নি", {
            api.getExpensesReport(organizationId, range.startDate, range.endDate, range.branchId)
        }) { data ->
            ExpensesReport(
                totalExpenses = data.summary.totalExpenses.toMoney(),
                count = data.summary.count,
                byCategory = data.breakdown.map {
                    ReportLine(it.categoryName, it.amount.toMoney())
                }
            )
        }

    /**
     * A null branchId is passed through as null.
     */
    override suspend fun getInventoryReport(organizationId: String, branchId: String?): Result<InventoryReport> =
        fetch("স্টক রিপোর্ট লোড হয়নি", { api.getInventoryReport(organizationId, branchId) }) { data ->
            InventoryReport(
                totalQuantity = data.current.totalQuantity.toMoney(),
                estimatedValue = data.current.estimatedValue.toMoney(),
                movements = data.movements.map {
                    // Movement quantities go through toMoney, so they are rounded to two decimals;
                    // the count is converted exactly to BigDecimal and fills the third slot of
                    // ReportLine.
                    ReportLine(it.type, it.quantity.toMoney(), it.count.toBigDecimal())
                }
            )
        }


    /**
     * Both outstanding amounts are rounded to two decimals, and the return type is inferred as
     * Result<OutstandingReport>.
     */
    override suspend fun getOutstandingReport(organizationId: String, branchId: String?) = fetch(
        "বকেয়া রিপোর্ট লোড হয়নি",
        { api.getOutstandingReport(organizationId, branchId) },
    ) { dto ->
        OutstandingReport(
            customerOutstanding = dto.customerOutstanding.toMoney(),
            supplierOutstanding = dto.supplierOutstanding.toMoney(),
        )
    }

    override suspend fun getProductProfitability(
        organizationId: String,
        range: ReportRange,
    ) = fetch(
        "পণ্যভিত্তিক লাভ লোড হয়নি",
        { api.getProductProfitability(organizationId, range.startDate, range.endDate, range.branchId) },
    ) { dto ->
        ProductProfitabilityReport(
            totalUnitsSold = dto.summary.totalUnitsSold,
            netRevenue = dto.summary.netRevenue.toMoney(),
            grossProfit = dto.summary.grossProfit.toMoney(),
            netProfit = dto.summary.netProfit.toMoney(),
            profitableCount = dto.summary.profitableCount,
            lossCount = dto.summary.lossCount,
            products = dto.products.map {
                // Rows are sorted by net profit, highest first, by comparing BigDecimal values.
                // The summary figures are taken from the response, not summed from the rows.
                ProductProfitRow(
                    productName = it.productName,
                    unitsSold = it.unitsSold,
                    netRevenue = it.netRevenue.toMoney(),
                    grossProfit = it.grossProfit.toMoney(),
                    grossMarginPct = it.grossMarginPct.toMoney(),
                    netProfit = it.netProfit.toMoney(),
                )
            }.sortedByDescending { it.netProfit },
        )
    }

    /**
     * listOfNotNull drops any metric the server leaves out, so the result has between zero and
     * four entries, always in the order branches, staff, products, transactions. The labels are
     * fixed in code rather than read from the response.
     */
    override suspend fun getUsage(organizationId: String) = fetch(
        "ব্যবহারের তথ্য লোড হয়নি",
        { api.getUsage(organizationId) },
    ) { dto ->
        listOfNotNull(
            dto.branches?.let { UsageMetric("শাখা", it.value, it.limit) },
            dto.staff?.let { UsageMetric("কর্মী", it.value, it.limit) },
            dto.products?.let { UsageMetric("পণ্য", it.value, it.limit) },
            dto.transactions?.let { UsageMetric("এই মেয়াদে বিক্রি", it.value, it.limit) },
        )
    }

    // Only active, public plans are offered.
    override suspend fun getPlans() = fetch("প্ল্যান লোড হয়নি", { api.getPlans() }) { records ->
        records.filter { it.isActive && it.isPublic }
            .sortedBy { it.sortOrder }
            .map { it.toDomain() }
    }


    // ── Subscription status ───────────────────────────────────────────

    override suspend fun getCurrentSubscription(organizationId: String): Result<CurrentSubscription?> =
        fetch("সাবস্ক্রিপশন লোড হয়নি", { api.getSubscription(organizationId) }) { holder ->
            // Subscription info may be nested under `subscription` OR top-level fields.
            val record = holder.subscription ?: if (holder.status != null) {
                // This runs only when the nested subscription is absent but a top-level status
                // exists; a missing top-level id becomes an empty string.
                SubscriptionRecordDto(
                    id = holder.id.orEmpty(),
                    planCode = holder.planCode,
                    status = holder.status,
                    billingCycle = holder.billingCycle,
                    currentPeriodEnd = holder.currentPeriodEnd,
                    cancelAtPeriodEnd = holder.cancelAtPeriodEnd,
                    trialEnd = holder.trialEnd,
                    plan = holder.plan,
                )
            } else null
            // When neither shape is present, the result is a success holding null rather than a
            // failure.
            record?.toDomain()
        }

    /**
     * Invoices keep the server's order, and amounts are rounded to two decimals.
     */
    override suspend fun getBillingInvoices(organizationId: String): Result<List<BillingInvoice>> =
        fetch("ইনভয়েস লোড হয়নি", { api.getBillingInvoices(organizationId) }) { list ->
            list.map { it.toDomain() }
        }

    // ── PerPay checkout ────────────────────────────────────────────────

    override suspend fun startPlanCheckout(
        organizationId: String,
        planCode: String,
        cycle: BillingCycle,
    ): Result<CheckoutSession> =
        fetch("PerPay পেমেন্ট শুরু হয়নি", {
            api.createSubscriptionCheckout(organizationId, SubscriptionCheckoutRequestDto(planCode, cycle.apiValue))
        }) { it.toDomain() }

    override suspend fun startInvoiceCheckout(
        organizationId: String,
        invoiceId: String,
    ): Result<CheckoutSession> =
        fetch("PerPay পেমেন্ট শুরু হয়নি", {
            // The invoice is identified by invoiceId as a separate argument, and the body is a
            // default-constructed request object.
            api.createInvoiceCheckout(organizationId, invoiceId, InvoiceCheckoutRequestDto())
        }) { it.toDomain() }


    override suspend fun submitManualPlanPayment(
        organizationId: String,
        planCode: String,
        cycle: BillingCycle,
        provider: ManualPaymentProvider,
        transactionId: String,
    ): Result<Unit> {
        // The transaction id is trimmed before both the length check and the request, so
        // surrounding spaces are never sent.
        val txn = transactionId.trim()
        // At least four characters are required after trimming: "  ab1 " trims to "ab1" and fails,
        // while "ab12" passes. No other format check is made.
        if (txn.length < 4) {
            return Result.failure(IllegalArgumentException("সঠিক ট্রানজেকশন আইডি লিখুন"))
        }
        return perform("পেমেন্ট তথ্য জমা হয়নি") {
            api.submitManualPlanPayment(
                organizationId,
                ManualChangePlanRequestDto(
                    planCode = planCode,
                    billingCycle = cycle.apiValue,
                    provider = provider.apiValue,
                    transactionId = txn,
                ),
            )
        }
    }

    override suspend fun submitManualInvoicePayment(
        organizationId: String,
        invoiceId: String,
        provider: ManualPaymentProvider,
        transactionId: String,
    ): Result<Unit> {
        val txn = transactionId.trim()
        // Uses the same four-character rule as submitManualPlanPayment, applied to the trimmed
        // value that is then sent.
        if (txn.length < 4) {
            return Result.failure(IllegalArgumentException("সঠিক ট্রানজেকশন আইডি লিখুন"))
        }
        return perform("পেমেন্ট তথ্য জমা হয়নি") {
            api.submitManualInvoicePayment(
                organizationId,
                invoiceId,
                ManualInvoicePaymentRequestDto(
                    provider = provider.apiValue,
                    transactionId = txn,
                ),
            )
        }
    }

    /**
     * immediately is always true here, so callers have no way to ask for cancellation at the
     * end of the cycle.
     */
    override suspend fun cancelSubscription(organizationId: String, reason: String): Result<Unit> =
        perform("সাবস্ক্রিপশন বাতিল হয়নি") {
            api.cancelSubscription(
                organizationId,
                CancelSubscriptionRequestDto(
                    immediately = true,
                    // A blank reason is sent as absent
                    reason = reason.takeIf { it.isNotBlank() },
                ),
            )
        }

    override suspend fun reactivateSubscription(organizationId: String): Result<Unit> =
        perform("সাবস্ক্রিপশন চালু হয়নি") { api.reactivateSubscription(organizationId) }


    override suspend fun getOrganization(organizationId: String): Result<OrganizationProfile> {
        return fetch("প্রতিষ্ঠানের তথ্য লোড হয়নি", { api.getOrganization(organizationId) }) { it.toDomain() }
    }

    override suspend fun renameOrganization(organizationId: String, name: String): Result<OrganizationProfile> {
        // The name is trimmed first, so the limits below apply to the trimmed text that is sent.
        val trimmed = name.trim()
        // The length must be 1 to 100 characters after trimming. A 100-character name with
        // surrounding spaces passes, a 101-character one fails, and length counts UTF-16 code
        // units.
        if (trimmed.isBlank() || trimmed.length > 100) {
            return Result.failure(IllegalArgumentException("প্রতিষ্ঠানের নাম ১ থেকে ১০০ অক্ষরের মধ্যে দিন"))
        }
        return fetch("প্রতিষ্ঠানের নাম বদলানো যায়নি", {
            api.updateOrganization(organizationId, UpdateOrganizationRequestDto(name = trimmed))
        }) { it.toDomain() }
    }

    override suspend fun getRoles(organizationId: String): Result<List<RoleItem>> {
        // Roles are mapped directly into RoleItem, with no sorting or filtering.
        return fetch("রোল লোড হয়নি", { api.getRoles(organizationId) }, { list ->
            list.map { RoleItem(it.id, it.name, it.description, it.isSystem) }
        })
    }

    override suspend fun addMember(organizationId: String, email: String, name: String, roleId: String): Result<Unit> {
        val trimmed = email.trim()
        if (!trimmed.contains('@') || trimmed.length < 5) {
            return Result.failure(IllegalArgumentException("সঠিক ইমেইল লিখুন"))
        }
        // roleId must be non-blank but is sent untrimmed; a blank name becomes null, and any other
        // name is sent untrimmed.
        if (roleId.isBlank()) {
            return Result.failure(IllegalArgumentException("একটি রোল বেছে নিন"))
        }
        return perform("সদস্য যোগ হয়নি") {
            api.addMember(
                organizationId = organizationId,
                request = AddMemberRequestDto(
                    email = trimmed,
                    name = name.takeIf { it.isNotBlank() },
                    roleId = roleId,
                ),
            )
        }
    }
}

/**
 * Uses two try blocks. The first wraps only the request, so an exception thrown while calling
 * returns at once as a failure. The second covers the status check, the error-body parsing and the
 * transform.
 */
internal suspend fun <T, R> fetchBlock(
    request: suspend () -> Response<DataEnvelope<T>>,
    failureLabel: String,
    transform: (T) -> R
): Result<R> {
    val response = try {
        request()
    } catch (e: Exception) {
        // Returns directly from fetchBlock, carrying the original exception object as the failure.
        return Result.failure(e)
    }
    return try {
        if (response.isSuccessful) {
            val body = response.body()
            // A successful response with no body and one whose envelope data is null are handled
            // the same way.
            if (body?.data != null) {
                Result.success(transform(body.data))
            } else {
                // The message starts with failureLabel, so the caller can see which operation
                // received no data.
                Result.failure(Exception("$failureLabel: সার্ভার থেকে কোনো তথ্য আসেনি"))
            }
        } else {
            // A null, empty or unparseable error body makes parseApiErrorMessage return null.
            val errorMsg = parseApiErrorMessage(response.errorBody()?.string())
            // Without a server message, the failure text is the label followed by the HTTP code in
            // parentheses, for example "label (404)".
            Result.failure(Exception(errorMsg ?: "$failureLabel (${response.code()})"))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}

/**
 * A single try covers both the request and the status handling; Response<*> lets any payload type
 * through because the body is never read on success.
 */
internal suspend fun performBlock(
    request: suspend () -> Response<*>,
    failureLabel: String
): Result<Unit> {
    return try {
        val response = request()
        if (response.isSuccessful) {
            Result.success(Unit)
        } else {
            // Failures are built the same way as in fetchBlock: the server message if one can be
            // found, otherwise the label with the HTTP code.
            val errorMsg = parseApiErrorMessage(response.errorBody()?.string())
            Result.failure(Exception(errorMsg ?: "$failureLabel (${response.code()})"))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}

/**
 * BigDecimal.valueOf goes through Double's shortest decimal string, so 0.1 becomes 0.10 instead of
 * the long binary expansion. HALF_UP rounds 2.345 to 2.35 and -2.345 to -2.35. NaN or infinity
 * makes valueOf throw NumberFormatException, which becomes a failure when it happens inside a
 * fetch transform.
 */
fun Double.toMoney(): BigDecimal = BigDecimal.valueOf(this).setScale(2, RoundingMode.HALF_UP)

/**
 * Returns null for a null or blank body, for text that is not JSON, and for JSON whose top level
 * is not an object.
 */
fun parseApiErrorMessage(errorBody: String?): String? {
    if (errorBody.isNullOrBlank()) return null
    return try {
        val element = Json.parseToJsonElement(errorBody)
        val objectElement = element as? JsonObject ?: return null
        // A missing "message" key gives a Kotlin null, which falls through to the else branch.
        val messageElement = objectElement["message"]
        // JsonNull is tested before JsonPrimitive because JsonNull is itself a JsonPrimitive;
        // otherwise an explicit "message": null would yield the text "null". An array message
        // keeps only its primitive entries and joins them with newlines, so ["a","b"] gives
        // "a\nb", and a blank result becomes null. Any other shape, including a missing key, falls
        // back to a primitive "error" field.
        when (messageElement) {
            is JsonNull -> (objectElement["error"] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
            is JsonPrimitive -> messageElement.content
            is JsonArray -> messageElement.mapNotNull { item -> (item as? JsonPrimitive)?.content }.joinToString("\n").takeIf { it.isNotBlank() }
            else -> (objectElement["error"] as? JsonPrimitive)?.content
        }
    } catch (_: Exception) {
        // Parse errors return null, so callers fall back to the label-and-code message.
        null
    }
}
