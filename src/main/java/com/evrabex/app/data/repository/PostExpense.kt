/*
 * Submits an expense for an organization through financeApiService.createExpense, with the amount
 * sent as four-decimal plain text. The response body is taken as a raw JsonElement because it may
 * be an envelope or the bare expense object. After unwrapping, it is decoded to ExpenseDto and
 * mapped into an ExpenseRecord. Error responses and exceptions become failed Results in the same
 * way as payment posting.
 */
package com.evrabex.app.data.repository

import com.evrabex.app.data.remote.dto.CreateExpenseRequestDto
import com.evrabex.app.data.remote.dto.ExpenseDto
import com.evrabex.app.data.remote.dto.apiJson
import com.evrabex.app.domain.model.ExpenseRecord
import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

internal suspend fun FinanceRepositoryImpl.postExpense(
    amount: BigDecimal,
    branchId: String,
    expenseDate: String?,
    categoryId: String,
    paymentMethod: String,
    paymentAccountId: String,
    reference: String?,
    note: String?,
    idempotencyKey: String,
    organizationId: String
): Result<ExpenseRecord> {
    return try {
        val body = CreateExpenseRequestDto(
            branchId = branchId,
            expenseDate = expenseDate,
            categoryId = categoryId,
            amount = amount.setScale(4, RoundingMode.HALF_UP).toPlainString(),
            paymentMethod = paymentMethod,
            paymentAccountId = paymentAccountId,
            reference = reference,
            note = note,
            idempotencyKey = idempotencyKey
        )
        val response = financeApiService.createExpense(organizationId, body)
        if (response.isSuccessful && response.body() != null) {
            // Unwrap {"success":..,"data":{expense-object}} or a bare object
            val raw: JsonElement = response.body()!!
            // The unwrap happens only when the object has a "success" key and a non-null "data"
            // value. {"success":true,"data":{...}} decodes the inner object, while {"data":{...}}
            // without "success" is decoded as it stands.
            val inner = if (raw is JsonObject) {
                val data = raw["data"]
                if (data != null && data !is JsonNull && raw.containsKey("success")) data else raw
            } else raw
            // If the JSON does not match ExpenseDto, decoding throws, and the catch below turns
            // that into a failure.
            val decoded = apiJson.decodeFromJsonElement<ExpenseDto>(inner)
            Result.success(
                ExpenseRecord(
                    id = decoded.id,
                    expenseNumber = decoded.expenseNumber,
                    categoryName = decoded.category?.name ?: "Expense",
                    amount = BigDecimal(decoded.amount).setScale(2, RoundingMode.HALF_UP),
                    paymentMethod = decoded.paymentMethod,
                    status = decoded.status,
                    reference = decoded.reference,
                    note = decoded.note,
                    expenseDate = decoded.expenseDate
                )
            )
        } else {
            val raw = response.errorBody()?.string()
            // Without a parsed error message, the fallback includes the HTTP status code.
            val msg = parseErrorMessage(raw) ?: "Expense creation failed (${response.code()})"
            Result.failure(Exception(msg))
        }
    } catch (e: Exception) {
        // Any exception here, including decoding errors, is returned as a failed Result instead of
        // being thrown.
        Result.failure(e)
    }
}
