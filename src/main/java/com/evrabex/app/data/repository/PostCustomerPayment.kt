/*
 * Sends a customer payment as a "RECEIVED" payment through financeApiService.createPayment for the
 * given organization and maps the returned PaymentDto into a PaymentRecord. The allocation list is
 * built before the request body and placed inside it. A successful response with a body gives
 * Result.success. An unsuccessful status or a missing body gives a failure message from
 * parseErrorMessage, and thrown exceptions become failures rather than propagating.
 */
package com.evrabex.app.data.repository

import com.evrabex.app.data.remote.dto.CreatePaymentRequestDto
import com.evrabex.app.data.remote.dto.PaymentAllocationRequestDto
import com.evrabex.app.data.remote.dto.PaymentDto
import com.evrabex.app.domain.model.PaymentRecord
import java.math.BigDecimal
import java.math.RoundingMode

internal suspend fun FinanceRepositoryImpl.postCustomerPayment(
    allocations: List<Pair<String, BigDecimal>>,
    saleId: String?,
    amount: BigDecimal,
    branchId: String,
    customerId: String?,
    method: String,
    reference: String?,
    note: String?,
    idempotencyKey: String,
    organizationId: String
): Result<PaymentRecord> {
    return try {
        // An explicit allocations list wins even when saleId is also given. A lone saleId gets one
        // allocation covering the whole amount, so saleId "S1" with amount 12.5 yields one
        // allocation of "12.5000". With neither, the payment goes out unallocated.
        val allocs = when {
            allocations.isNotEmpty() -> allocations.map { (id, amt) ->
                PaymentAllocationRequestDto(
                    saleId = id,
                    amount = amt.setScale(4, RoundingMode.HALF_UP).toPlainString()
                )
            }
            saleId != null -> listOf(
                PaymentAllocationRequestDto(
                    saleId = saleId,
                    amount = amount.setScale(4, RoundingMode.HALF_UP).toPlainString()
                )
            )
            else -> emptyList()
        }
        // Every amount string is fixed at four decimals with HALF_UP and written via toPlainString
        // so it never uses exponent notation, for example 1.23456 becomes "1.2346".
        val body = CreatePaymentRequestDto(
            branchId = branchId,
            direction = "RECEIVED",
            customerId = customerId,
            supplierId = null,
            amount = amount.setScale(4, RoundingMode.HALF_UP).toPlainString(),
            method = method,
            reference = reference,
            note = note,
            allocations = allocs,
            idempotencyKey = idempotencyKey
        )
        val response = financeApiService.createPayment(organizationId, body)
        // A successful status with a null body is not treated as success; it falls through to the
        // error branch.
        if (response.isSuccessful && response.body() != null) {
            val dto: PaymentDto = response.body()!!
            // The amount sent at four decimals is read back rounded to two with HALF_UP, so
            // 12.3456 comes back as 12.35.
            Result.success(
                PaymentRecord(
                    id = dto.resolvedId,
                    paymentNumber = dto.resolvedPaymentNumber,
                    direction = dto.resolvedDirection,
                    customerId = dto.resolvedCustomerId,
                    customerName = dto.resolvedCustomerName,
                    supplierId = dto.resolvedSupplierId,
                    supplierName = dto.resolvedSupplierName,
                    amount = BigDecimal.valueOf(dto.resolvedAmount).setScale(2, RoundingMode.HALF_UP),
                    method = dto.resolvedMethod,
                    status = dto.resolvedStatus,
                    reference = dto.resolvedReference,
                    note = dto.resolvedNote,
                    createdAt = dto.resolvedCreatedAt
                )
            )
        } else {
            val raw = response.errorBody()?.string()
            // When parseErrorMessage finds nothing usable in the error body, the message carries
            // the HTTP status code instead.
            val msg = parseErrorMessage(raw) ?: "Payment submission failed (${response.code()})"
            Result.failure(Exception(msg))
        }
    } catch (e: Exception) {
        // Network, parsing and mapping exceptions are all returned as a failed Result, so callers
        // never see them thrown.
        Result.failure(e)
    }
}
