package com.evrabex.app.data.repository

import com.evrabex.app.data.remote.api.OperationsApiService
import com.evrabex.app.domain.model.ExpensesReport
import com.evrabex.app.domain.model.InventoryReport
import com.evrabex.app.domain.model.PurchasesReport
import com.evrabex.app.domain.model.ReportLine
import com.evrabex.app.domain.repository.OperationsRepository
import com.evrabex.app.domain.repository.ReportRange
import javax.inject.Inject

/**
 * Each report passes fetch a report-specific failure message, the API call, and a mapper from the
 * response data to the domain model.
 */
class OperationsRepositoryImpl @Inject constructor(
    private val api: OperationsApiService
) : OperationsRepository {

    override suspend fun getPurchasesReport(organizationId: String, range: ReportRange): Result<PurchasesReport> =
        fetch("ক্রয় রিপোর্ট লোড হয়নি", {
            api.getPurchasesReport(organizationId, range.startDate, range.endDate, range.branchId)
        }) { data ->
            PurchasesReport(
                totalPurchases = data.summary.totalPurchases.toMoney(),
                totalPaid = data.summary.totalPaid.toMoney(),
                totalDue = data.summary.totalDue.toMoney(),
                billCount = data.summary.count,
                bySupplier = data.breakdown.map {
                    // Blank supplier names, including whitespace-only ones, get a fixed label so
                    // no row shows an empty name. Expense categories get no such fallback.
                    ReportLine(it.supplierName.ifBlank { "সাপ্লায়ার ছাড়া" }, it.total.toMoney(), it.due.toMoney())
                }
            )
        }

    override suspend fun getExpensesReport(organizationId: String, range: ReportRange): Result<ExpensesReport> =
        fetch("খরচ রিপোর্ট লোড হয়নি", {
            api.getExpensesReport(organizationId, range.startDate, range.endDate, range.branchId)
        }) { data ->
            ExpensesReport(
                totalExpenses = data.summary.totalExpenses.toMoney(),
                expenseCount = data.summary.count,
                byCategory = data.breakdown.map {
                    ReportLine(it.categoryName, it.amount.toMoney())
                }
            )
        }

    /**
     * Inventory is a current snapshot for one branch, so it takes no date range.
     */
    override suspend fun getInventoryReport(organizationId: String, branchId: String): Result<InventoryReport> =
        fetch("স্টক রিপোর্ট লোড হয়নি", { api.getInventoryReport(organizationId, branchId) }) { data ->
            InventoryReport(
                totalQuantity = data.current.totalQuantity.toMoney(),
                estimatedValue = data.current.estimatedValue.toMoney(),
                movements = data.movements.map {
                    // Movements reuse ReportLine with the quantity as the amount and the movement
                    // count in the slot where purchases put the due amount.
                    ReportLine(it.type, it.quantity.toMoney(), it.count.toBigDecimal())
                }
            )
        }
}
