package com.evrabex.app.data.repository

import com.evrabex.app.data.remote.api.OperationsApiService
import com.evrabex.app.data.remote.dto.CreateExpenseCategoryRequestDto
import com.evrabex.app.data.remote.dto.ReasonRequestDto
import com.evrabex.app.data.remote.dto.UpdateExpenseCategoryRequestDto
import com.evrabex.app.domain.model.ExpenseCategoryItem
import com.evrabex.app.domain.model.SupplierProfile
import com.evrabex.app.domain.repository.OperationsRepository

class OperationsRepositoryImpl(
    private val api: OperationsApiService,
) : OperationsRepository {

    // ── Expense categories ──────────────────────────────────────────────────
    override suspend fun createExpenseCategory(
        organizationId: String,
        name: String,
        code: String,
        description: String?,
        expenseAccountId: String?,
    ): Result<ExpenseCategoryItem> {
        // A blank or whitespace-only name or code fails here before any API call. The check runs
        // on untrimmed values, so " x " passes and is sent as "x".
        if (name.isBlank() || code.isBlank()) return Result.failure(IllegalArgumentException("নাম ও কোড দুটোই লাগবে"))
        // The code is trimmed and upper-cased, so " ab " and "AB" reach the API the same. A blank
        // description is sent as null.
        return fetch(
            "ক্যাটাগরি তৈরি হয়নি",
            { api.createExpenseCategory(organizationId, CreateExpenseCategoryRequestDto(name = name.trim(), code = code.trim().uppercase(), description = description?.takeIf { it.isNotBlank() }, expenseAccountId = expenseAccountId)) },
            { it.toDomain() },
        )
    }

    /**
     * Only isActive is given to the update request. Its other fields keep the DTO's defaults.
     */
    override suspend fun setExpenseCategoryActive(organizationId: String, categoryId: String, isActive: Boolean): Result<Unit> =
        perform("ক্যাটাগরি আপডেট হয়নি", { api.updateExpenseCategory(organizationId, categoryId, UpdateExpenseCategoryRequestDto(isActive = isActive)) })

    // ── Expense cancel ──────────────────────────────────────────────────────
    override suspend fun cancelExpense(organizationId: String, expenseId: String, reason: String?): Result<Unit> =
        perform("খরচ বাতিল হয়নি", { api.cancelExpense(organizationId, expenseId, ReasonRequestDto(reason?.takeIf { it.isNotBlank() })) })

    override suspend fun getSuppliersByStatus(organizationId: String, status: String): Result<List<SupplierProfile>> =
        fetch("সাপ্লায়ার লোড হয়নি", { api.getSuppliersByStatus(organizationId, status) }, { it.map { r -> r.toDomain() } })
}
