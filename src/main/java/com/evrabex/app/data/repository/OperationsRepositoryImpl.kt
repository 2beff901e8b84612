package com.evrabex.app.data.repository

import com.evrabex.app.data.local.dao.CustomerDao
import com.evrabex.app.data.local.dao.ProductDao
import com.evrabex.app.data.remote.api.OperationsApiService
import com.evrabex.app.data.remote.dto.AccountRecordDto
import com.evrabex.app.data.remote.dto.BillingInvoiceDto
import com.evrabex.app.data.remote.dto.CheckoutSessionDto
import com.evrabex.app.data.remote.dto.DataEnvelope
import com.evrabex.app.data.remote.dto.ExpenseCategoryRecordDto
import com.evrabex.app.data.remote.dto.OrganizationRecordDto
import com.evrabex.app.data.remote.dto.PlanRecordDto
import com.evrabex.app.data.remote.dto.PurchaseDetailDto
import com.evrabex.app.data.remote.dto.SaleDetailDto
import com.evrabex.app.data.remote.dto.SubscriptionRecordDto
import com.evrabex.app.data.remote.dto.SupplierRecordDto
import com.evrabex.app.domain.model.AccountItem
import com.evrabex.app.domain.model.BillingInvoice
import com.evrabex.app.domain.model.BillingPlan
import com.evrabex.app.domain.model.CheckoutSession
import com.evrabex.app.domain.model.CurrentSubscription
import com.evrabex.app.domain.model.ExpenseCategoryItem
import com.evrabex.app.domain.model.OrganizationProfile
import com.evrabex.app.domain.model.PurchaseDetail
import com.evrabex.app.domain.model.PurchaseDetailLine
import com.evrabex.app.domain.model.SaleDetail
import com.evrabex.app.domain.model.SaleDetailLine
import com.evrabex.app.domain.model.SupplierProfile
import com.evrabex.app.domain.repository.OperationsRepository
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Response

// Private helpers that run remote requests on the IO dispatcher and mappers that turn
// remote records into domain models.
class OperationsRepositoryImpl(
  private val api: OperationsApiService,
  private val productDao: ProductDao? = null,
  private val customerDao: CustomerDao? = null,
  private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : OperationsRepository {

  /**
   * Runs the request on ioDispatcher, so callers need not switch threads; transform maps the
   * non-null payload type T to the domain result.
   */
  private suspend fun <T: Any, R> fetch(
    failureLabel: String,
    request: suspend () -> Response<DataEnvelope<T>>,
    transform: (T) -> R,
  ): Result<R> =
    withContext(ioDispatcher) {
      fetchBlock(request, failureLabel, transform)
    }

  /**
   * Same as fetch, but the payload is discarded and success is reported as Unit.
   */
  private suspend fun <T: Any> perform(
    failureLabel: String,
    request: suspend () -> Response<DataEnvelope<T>>,
  ): Result<Unit> =
    withContext(ioDispatcher) {
      performBlock(request, failureLabel)
    }

  /**
   * Both a top-level customerId and a nested customer may arrive; the top-level id wins and the
   * nested one is only a fallback. Lines without a product name get a fixed placeholder label
   * instead of null.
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
    items = items.map { item ->
      SaleDetailLine(
        id = item.id,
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
   * Purchase lines keep only name, quantity and amounts; line and product ids are dropped, and a
   * missing product name gets the same placeholder label as sale lines.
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
    items = items.map { item ->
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

  private fun SupplierRecordDto.toDomain(): SupplierProfile = SupplierProfile(
    id = id,
    name = name,
    code = supplierCode,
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
   * The six-month price field is renamed from plural to singular here.
   */
  private fun PlanRecordDto.toDomain(): BillingPlan = BillingPlan(
    code = code,
    name = name,
    description = description,
    priceMonthly = priceMonthly.toMoney(),
    priceSixMonth = priceSixMonths.toMoney(),
    priceYearly = priceYearly.toMoney(),
    currency = currency,
    maxBranches = maxBranches,
    maxStaff = maxStaff,
    maxProducts = maxProducts,
  )

  /**
   * planCode prefers the flat field and falls back to the nested plan, but planName comes only
   * from the nested plan and can be null.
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
   * When planName is null the plan code is shown in its place; the provider field becomes
   * paymentMethod.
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
    paymentMethod = provider,
    transactionId = transactionId,
    createdAt = createdAt,
  )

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

}
