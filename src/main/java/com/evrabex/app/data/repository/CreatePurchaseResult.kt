/*
 * Creates a purchase on the server and turns the reply into a domain PurchaseRecord. The domain
 * lines and header amounts are converted from BigDecimal to Double for the request DTO. The
 * request goes through financeApiService for the given organization. The JSON reply is unwrapped
 * from an optional envelope and decoded as PurchaseDto. Any exception from the call, the error
 * branch or decoding is returned as Result.failure instead of being thrown.
 */
package com.evrabex.app.data.repository

import com.evrabex.app.data.remote.dto.CreatePurchaseItemRequestDto
import com.evrabex.app.data.remote.dto.CreatePurchaseRequestDto
import com.evrabex.app.data.remote.dto.PurchaseDto
import com.evrabex.app.data.remote.dto.apiJson
import com.evrabex.app.domain.model.PurchaseItemLine
import com.evrabex.app.domain.model.PurchaseRecord
import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

internal suspend fun FinanceRepositoryImpl.createPurchaseResult(
    items: List<PurchaseItemLine>,
    branchId: String,
    supplierId: String?,
    discount: BigDecimal,
    tax: BigDecimal,
    freight: BigDecimal,
    note: String?,
    idempotencyKey: String?,
    organizationId: String,
): Result<PurchaseRecord> {
    return try {
        val itemDtos = items.map { line ->
            CreatePurchaseItemRequestDto(
                productId = line.productId,
                quantity = line.quantity.toDouble(),
                unitCost = line.unitCost.toDouble(),
                discount = line.discount.toDouble(),
                tax = line.tax.toDouble(),
            )
        }
        val body = CreatePurchaseRequestDto(
            branchId = branchId,
            supplierId = supplierId,
            items = itemDtos,
            discount = discount.toDouble(),
            tax = tax.toDouble(),
            freight = freight.toDouble(),
            note = note,
            idempotencyKey = idempotencyKey,
        )
        val response = financeApiService.createPurchase(organizationId, body)
        // A successful status with an empty body also counts as a failure. The message comes from
        // the error body when parseErrorMessage yields one; otherwise it falls back to the HTTP
        // code, e.g. "Purchase creation failed (422)".
        if (!response.isSuccessful || response.body() == null) {
            val errMsg = parseErrorMessage(response.errorBody()?.string())
                ?: "Purchase creation failed (${response.code()})"
            throw Exception(errMsg)
        }
        var element: JsonElement = response.body()!!
        // Unwrap a {"success": ..., "data": ...} envelope when present
        val envelope = element as? JsonObject
        if (envelope != null) {
            val data = envelope["data"]
            // All three checks must pass. An object without a success key, or whose data is
            // missing or JSON null, is decoded whole as the purchase, so
            // {"success":true,"data":null} reaches the decoder unchanged.
            if (data != null && data !is JsonNull && envelope.containsKey("success")) {
                element = data
            }
        }
        val dto = apiJson.decodeFromJsonElement(PurchaseDto.serializer(), element)
        // Each amount is rounded half-up to two places, so a reply subtotal of 12.345 becomes
        // 12.35 and 10.0 becomes 10.00. Branch and supplier names are null when those nested
        // objects are absent.
        val record = PurchaseRecord(
            id = dto.id,
            purchaseNumber = dto.purchaseNumber,
            branchId = dto.branchId,
            branchName = dto.branch?.name,
            supplierId = dto.supplierId,
            supplierName = dto.supplier?.name,
            status = dto.status,
            subtotal = dto.subtotal.toBigDecimal().setScale(2, RoundingMode.HALF_UP),
            discount = dto.discount.toBigDecimal().setScale(2, RoundingMode.HALF_UP),
            tax = dto.tax.toBigDecimal().setScale(2, RoundingMode.HALF_UP),
            freight = dto.freight.toBigDecimal().setScale(2, RoundingMode.HALF_UP),
            total = dto.total.toBigDecimal().setScale(2, RoundingMode.HALF_UP),
            note = dto.note,
            createdAt = dto.createdAt,
        )
        Result.success(record)
    } catch (e: Exception) {
        Result.failure(e)
    }
}
