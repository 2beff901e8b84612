package com.evrabex.app.data.repository

import com.evrabex.app.data.remote.api.OperationsApiService
import com.evrabex.app.data.remote.dto.CreateSaleReturnRequestDto
import com.evrabex.app.data.remote.dto.ReasonRequestDto
import com.evrabex.app.data.remote.dto.SaleReturnItemRequestDto
import com.evrabex.app.domain.model.ReturnSettlement
import com.evrabex.app.domain.model.SaleDetail
import com.evrabex.app.domain.model.SaleReturnResult
import com.evrabex.app.domain.repository.OperationsRepository

class OperationsRepositoryImpl(
    private val baseUrl: String,
    private val api: OperationsApiService,
) : OperationsRepository {

    override suspend fun getSaleDetail(organizationId: String, saleId: String): Result<SaleDetail> =
        fetch(
            failureLabel = "বিক্রির তথ্য লোড হয়নি",
            request = { api.getSaleDetail(organizationId, saleId) },
            transform = { it.toDomain() },
        )

    override suspend fun getCustomerSales(organizationId: String, customerId: String): Result<List<SaleDetail>> =
        fetch(
            failureLabel = "গ্রাহকের বিক্রি লোড হয়নি",
            request = { api.getSalesForCustomer(organizationId, customerId) },
            transform = { list -> list.map { it.toDomain() } },
        )

    override suspend fun cancelSale(organizationId: String, saleId: String, reason: String?): Result<Unit> =
        perform(
            failureLabel = "বিক্রি বাতিল হয়নি",
            request = { api.cancelSale(organizationId, saleId, ReasonRequestDto(reason?.takeIf { !it.isBlank() })) },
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
        idempotencyKey: String?,
    ): Result<SaleReturnResult> {
        // Zero, negative and NaN quantities all fail the > 0.0 test and are dropped, so {"a" to
        // 2.0, "b" to 0.0} sends only item "a".
        val items = quantities
            .filter { it.value > 0.0 }
            .map { (itemId, qty) -> SaleReturnItemRequestDto(itemId, qty) }
        if (items.isEmpty()) {
            return Result.failure(IllegalArgumentException("ফেরতের জন্য অন্তত একটি পণ্যের পরিমাণ দিন"))
        }
        // The body is built once, before the request lambda, so every invocation of that lambda
        // sends the same items and idempotencyKey.
        val body = CreateSaleReturnRequestDto(
            items = items,
            refundAction = settlement.apiValue,
            reason = reason?.takeIf { !it.isBlank() },
            idempotencyKey = idempotencyKey,
        )
        // The response's totalAmount is reported to callers as totalCredit.
        return fetch(
            failureLabel = "ফেরত নেওয়া যায়নি",
            request = { api.createSaleReturn(organizationId, saleId, body) },
            transform = {
                SaleReturnResult(
                    returnId = it.id,
                    returnNumber = it.returnNumber,
                    totalCredit = it.totalAmount.toMoney(),
                )
            },
        )
    }

}
