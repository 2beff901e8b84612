package com.evrabex.app.data.repository

import com.evrabex.app.data.remote.api.OperationsApiService
import com.evrabex.app.domain.model.OutstandingReport
import com.evrabex.app.domain.model.ProductProfitRow
import com.evrabex.app.domain.model.ProductProfitabilityReport
import com.evrabex.app.domain.model.UsageMetric
import com.evrabex.app.domain.repository.OperationsRepository
import com.evrabex.app.domain.repository.ReportRange

/**
 * Each call passes fetch a user-facing label, the API request and a mapper from the response to
 * the domain model.
 */
class OperationsRepositoryImpl(
    private val api: OperationsApiService,
) : OperationsRepository {

    override suspend fun getOutstandingReport(organizationId: String, branchId: String?) = fetch(
        "বকেয়া রিপোর্ট লোড হয়নি",
        { api.getOutstandingReport(organizationId, branchId) },
    ) { dto ->
        OutstandingReport(
            customerOutstanding = dto.customerOutstanding.toMoney(),
            supplierOutstanding = dto.supplierOutstanding.toMoney(),
        )
    }

    /**
     * Summary totals come straight from the server's summary and are not recomputed from the rows.
     * Rows are ordered by net profit, highest first, so loss-making products sit at the end.
     */
    override suspend fun getProductProfitability(
        organizationId: String,
        range: ReportRange,
    ) = fetch(
        "পণ্যভিত্তিক লাভ লোড হয়নি",
        { api.getProductProfitability(organizationId, range.startDate, range.endDate, range.branchId) },
    ) { dto ->
        ProductProfitabilityReport(
            totalUnitsSold = dto.summary.totalUnitsSold,
            netRevenue = dto.summary.netRevenue.toMoney(),
            grossProfit = dto.summary.grossProfit.toMoney(),
            netProfit = dto.summary.netProfit.toMoney(),
            profitableCount = dto.summary.profitableCount,
            lossCount = dto.summary.lossCount,
            products = dto.products.map {
                ProductProfitRow(
                    productName = it.productName,
                    unitsSold = it.unitsSold,
                    netRevenue = it.netRevenue.toMoney(),
                    grossProfit = it.grossProfit.toMoney(),
                    grossMarginPct = it.grossMarginPct.toMoney(),
                    netProfit = it.netProfit.toMoney(),
                )
            }.sortedByDescending { it.netProfit },
        )
    }

    /**
     * Metrics the server leaves null are dropped rather than shown as zero, so the list holds at
     * most four entries in fixed order (branches, staff, products, transactions) and may be empty.
     */
    override suspend fun getUsage(organizationId: String) = fetch(
        "ব্যবহারের তথ্য লোড হয়নি",
        { api.getUsage(organizationId) },
    ) { dto ->
        listOfNotNull(
            dto.branches?.let { UsageMetric("শাখা", it.value, it.limit) },
            dto.staff?.let { UsageMetric("কর্মী", it.value, it.limit) },
            dto.products?.let { UsageMetric("পণ্য", it.value, it.limit) },
            dto.transactions?.let { UsageMetric("এই মেয়াদে বিক্রি", it.value, it.limit) },
        )
    }

    // Only active, public plans are offered.
    override suspend fun getPlans() = fetch("প্ল্যান লোড হয়নি", { api.getPlans() }) { records ->
        records.filter { it.isActive && it.isPublic }
            .sortedBy { it.sortOrder }
            .map { it.toDomain() }
    }
}
