package com.evrabex.app.data.repository

import com.evrabex.app.data.remote.api.OperationsApiService
import com.evrabex.app.data.remote.dto.CreateAccountRequestDto
import com.evrabex.app.data.remote.dto.UpdateBranchRequestDto
import com.evrabex.app.domain.model.AccountItem
import com.evrabex.app.domain.repository.OperationsRepository

/**
 * Implementation of [OperationsRepository] backed by [OperationsApiService].
 */
class OperationsRepositoryImpl(
    internal val api: OperationsApiService,
) : OperationsRepository {

    override suspend fun updateBranch(
        organizationId: String, branchId: String,
        name: String, code: String?, address: String?, phone: String?,
    ): Result<Unit> {
        // A blank name fails here without any request reaching the API.
        if (name.isBlank()) return Result.failure(IllegalArgumentException("শাখার নাম লাগবে"))
        // Only the name is trimmed. Blank optional fields are sent as null, while non-blank ones
        // go through untrimmed.
        val body = UpdateBranchRequestDto(
            name = name.trim(), code = code?.takeIf { it.isNotBlank() },
            address = address?.takeIf { it.isNotBlank() }, phone = phone?.takeIf { it.isNotBlank() },
        )
        return perform("শাখা আপডেট হয়নি") { api.updateBranch(organizationId, branchId, body) }
    }

    override suspend fun archiveBranch(organizationId: String, branchId: String): Result<Unit> =
        perform("শাখা বন্ধ করা যায়নি") { api.archiveBranch(organizationId, branchId) }

    // ── Chart of accounts ───────────────────────

    override suspend fun listAccounts(organizationId: String): Result<List<AccountItem>> =
        fetch("হিসাবের তালিকা লোড হয়নি", { api.listAccounts(organizationId) }) { list ->
            list.map { it.toDomain() }.sortedBy { it.name }
        }

    override suspend fun createAccount(
        organizationId: String, code: String, name: String, type: String?, category: String?,
    ): Result<AccountItem> {
        // Both fields are required. Whitespace-only input counts as blank, so "  " is rejected
        // before any trimming happens.
        if (code.isBlank() || name.isBlank()) {
            return Result.failure(IllegalArgumentException("কোড ও নাম দুটোই লাগবে"))
        }
        // type and category pass through unchanged, including null.
        val body = CreateAccountRequestDto(code.trim(), name.trim(), type, category)
        return fetch("হিসাব তৈরি হয়নি", { api.createAccount(organizationId, body) }) { it.toDomain() }
    }

}
