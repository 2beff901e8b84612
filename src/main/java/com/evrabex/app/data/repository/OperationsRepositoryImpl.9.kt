package com.evrabex.app.data.repository

import com.evrabex.app.data.remote.api.OperationsApiService
import com.evrabex.app.data.remote.dto.UpdateAccountRequestDto
import com.evrabex.app.domain.model.AccountBalance
import com.evrabex.app.domain.model.AccountItem
import com.evrabex.app.domain.model.AccountStatement
import com.evrabex.app.domain.model.AccountStatementLine
import com.evrabex.app.domain.repository.OperationsRepository

/**
 * Each method hands fetch a Bengali message, the API call to run and a mapping from the response
 * DTO to the domain model.
 */
class OperationsRepositoryImpl(
    private val api: OperationsApiService,
) : OperationsRepository {

    // ========== Accounts ==========
    override suspend fun updateAccount(
        organizationId: String,
        accountId: String,
        name: String?,
        isActive: Boolean?,
    ): Result<AccountItem> = fetch("হিসাব আপডেট হয়নি", {
        // A name that is empty or only whitespace is sent as null, never as an empty string; other
        // names are trimmed, so "  Cash " becomes "Cash".
        val nameParam = name?.trim()?.takeIf { it.isNotBlank() }
        api.updateAccount(
            organizationId = organizationId,
            accountId = accountId,
            request = UpdateAccountRequestDto(name = nameParam, isActive = isActive),
        )
    }) { it.toDomain() }

    /**
     * The balance is taken as sent by the API, not recomputed from totalDebit and totalCredit.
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
     * Each statement line uses its own line description when present and falls back to the entry's
     * description when that is null.
     */
    override suspend fun getAccountStatement(
        organizationId: String,
        accountId: String,
        dateFrom: String?,
        dateTo: String?,
        page: Int,
    ): Result<AccountStatement> = fetch("হিসাবের লেনদেন লোড হয়নি", {
        api.getAccountLedger(
            organization = organizationId,
            account = accountId,
            page = page,
            dateFrom = dateFrom,
            dateTo = dateTo,
        )
    }) { dto ->
        AccountStatement(
            total = dto.total,
            transactions = dto.transactions.map { tx ->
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

}
