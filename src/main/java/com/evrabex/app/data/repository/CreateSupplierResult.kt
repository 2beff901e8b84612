/*
 * Creates a supplier through financeApiService and returns it as a domain Supplier wrapped in
 * Result. The opening balance is sent as a Double. The reply goes through the same error handling
 * and envelope unwrapping as purchase creation before being decoded as SupplierDto, and any
 * exception on the way becomes Result.failure.
 */
package com.evrabex.app.data.repository

import com.evrabex.app.data.remote.dto.CreateSupplierRequestDto
import com.evrabex.app.data.remote.dto.SupplierDto
import com.evrabex.app.data.remote.dto.apiJson
import com.evrabex.app.domain.model.Supplier
import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

internal suspend fun FinanceRepositoryImpl.createSupplierResult(
    name: String,
    phone: String?,
    email: String?,
    contactPerson: String?,
    address: String?,
    openingBalance: BigDecimal,
    notes: String?,
    organizationId: String,
): Result<Supplier> {
    return try {
        val body = CreateSupplierRequestDto(
            name = name,
            phone = phone,
            email = email,
            contactPerson = contactPerson,
            address = address,
            openingBalance = openingBalance.toDouble(),
            notes = notes,
        )
        val response = financeApiService.createSupplier(organizationId, body)
        // An empty body on a successful status is treated as an error too. The fallback message
        // carries the HTTP code, e.g. "Failed to create supplier (500)".
        if (!response.isSuccessful || response.body() == null) {
            val errMsg = parseErrorMessage(response.errorBody()?.string())
                ?: "Failed to create supplier (${response.code()})"
            throw Exception(errMsg)
        }
        var element: JsonElement = response.body()!!
        // Unwrap a {"success": ..., "data": ...} envelope when present
        val envelope = element as? JsonObject
        if (envelope != null) {
            val data = envelope["data"]
            // Unwrapping happens only when the success key is present and data holds a real value.
            // Otherwise the top-level object is decoded as the supplier.
            if (data != null && data !is JsonNull && envelope.containsKey("success")) {
                element = data
            }
        }
        val dto = apiJson.decodeFromJsonElement(SupplierDto.serializer(), element)
        // The opening balance is rounded half-up to two decimals, so 99.999 from the reply becomes
        // 100.00.
        val supplier = Supplier(
            id = dto.id,
            organizationId = dto.organizationId,
            name = dto.name,
            phone = dto.phone,
            email = dto.email,
            contactPerson = dto.contactPerson,
            address = dto.address,
            openingBalance = dto.openingBalance.toBigDecimal().setScale(2, RoundingMode.HALF_UP),
            notes = dto.notes,
            status = dto.status,
        )
        Result.success(supplier)
    } catch (e: Exception) {
        Result.failure(e)
    }
}
