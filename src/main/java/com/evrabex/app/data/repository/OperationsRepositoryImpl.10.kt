package com.evrabex.app.data.repository

import com.evrabex.app.data.remote.api.OperationsApiService
import com.evrabex.app.data.remote.dto.CreateJournalEntryRequestDto
import com.evrabex.app.data.remote.dto.JournalEntryLineRequestDto
import com.evrabex.app.data.remote.dto.ReasonRequestDto
import com.evrabex.app.domain.model.JournalLineInput
import com.evrabex.app.domain.model.ProfitLossReport
import com.evrabex.app.domain.model.ReportLine
import com.evrabex.app.domain.repository.OperationsRepository
import com.evrabex.app.domain.repository.ReportRange
import java.math.BigDecimal

class OperationsRepositoryImpl(private val api: OperationsApiService) : OperationsRepository {

    override suspend fun postJournalEntry(
        organizationId: String,
        branchId: String,
        description: String,
        lines: List<JournalLineInput>,
        idempotencyKey: String,
    ): Result<String> {
        // An entry needs at least two lines, a positive debit total and equal debit and credit totals.
        val totalDebit = lines.fold(BigDecimal.ZERO) { acc, l -> acc.add(l.debit) }
        val totalCredit = lines.fold(BigDecimal.ZERO) { acc, l -> acc.add(l.credit) }
        // compareTo ignores scale where equals does not, so a debit total of 100.00 matches a
        // credit total of 100.0. A zero total is rejected even when both sides balance.
        if (lines.size < 2 || totalDebit.signum() <= 0 || totalDebit.compareTo(totalCredit) != 0) {
            return Result.failure(IllegalArgumentException("ডেবিট ও ক্রেডিট সমান হতে হবে"))
        }
        val request = CreateJournalEntryRequestDto(
            branchId = branchId,
            description = description,
            idempotencyKey = idempotencyKey,
            lines = lines.map {
                JournalEntryLineRequestDto(
                    accountId = it.accountId,
                    debit = it.debit.toDouble(),
                    credit = it.credit.toDouble(),
                    description = it.description,
                )
            },
        )
        return fetch("এন্ট্রি সংরক্ষণ হয়নি", { api.createJournalEntry(organizationId, request) }) {
            it.entryNumber
        }
    }

    override suspend fun reverseJournalEntry(
        organizationId: String,
        entryId: String,
        reason: String,
    ): Result<Unit> {
        // A blank reason fails here without any request being sent. The reason sent is trimmed.
        if (reason.isBlank()) return Result.failure(IllegalArgumentException("রিভার্স করার কারণ লিখুন"))
        return perform("এন্ট্রি রিভার্স হয়নি") {
            api.reverseJournalEntry(organizationId, entryId, ReasonRequestDto(reason.trim()))
        }
    }

    /**
     * Each total takes the flat field first, then the nested total, then 0.0. With totalRevenue
     * null and revenue.total 500.0, the report shows 500.0.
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
                revenueLines = (dto.revenues ?: dto.revenue?.breakdown ?: emptyList()).map {
                    // Line lists fall back the same way, and end up empty when both sources are
                    // null.
                    ReportLine(it.name, it.amount.toMoney())
                },
                expenseLines = (dto.expenses ?: dto.expense?.breakdown ?: emptyList()).map {
                    ReportLine(it.name, it.amount.toMoney())
                },
            )
        }

}
