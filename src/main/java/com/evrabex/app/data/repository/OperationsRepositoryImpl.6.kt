package com.evrabex.app.data.repository

import com.evrabex.app.data.local.dao.PartyDao
import com.evrabex.app.data.remote.api.OperationsApiService
import com.evrabex.app.domain.model.CatalogItem
import com.evrabex.app.domain.model.PartyLedgerLine
import com.evrabex.app.domain.model.SupplierKhata
import com.evrabex.app.domain.repository.OperationsRepository
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * Remote-first repository: each call goes through the API, and archive results are copied into the
 * local party or product store.
 */
class OperationsRepositoryImpl(
    private val api: OperationsApiService,
    private val partyDao: PartyDao,
    private val ioDispatcher: CoroutineDispatcher,
) : OperationsRepository {

    override suspend fun getSupplierKhata(
        organizationId: String,
        supplierId: String,
    ): Result<SupplierKhata> = fetch("সাপ্লায়ারের খাতা লোড হয়নি", {
        api.getSupplierKhata(organizationId, supplierId)
    }) { dto ->
        SupplierKhata(
            outstanding = dto.outstanding.toMoney(),
            transactions = dto.transactions.map { line ->
                PartyLedgerLine(
                    id = line.id,
                    date = line.date,
                    entryNumber = line.entryNumber,
                    description = line.description,
                    debit = line.debit.toMoney(),
                    credit = line.credit.toMoney(),
                    runningBalance = line.runningBalance.toMoney(),
                )
            },
        )
    }

    override suspend fun archiveCustomer(organizationId: String, customerId: String): Result<Unit> {
        val remote = perform("গ্রাহক আর্কাইভ হয়নি") { api.archiveCustomer(organizationId, customerId) }
        // Mirror the archive locally only once the server accepted it
        if (remote.isSuccess) {
            // The DAO write runs on ioDispatcher, stamped with the current time.
            withContext(ioDispatcher) { partyDao.archiveCustomer(customerId, nowIso()) }
        }
        // The caller gets the server's result, not the outcome of the local write.
        return remote
    }

    override suspend fun getProductsByStatus(status: String, search: String?): Result<List<CatalogItem>> =
        fetch("পণ্য লোড হয়নি", { api.getProductsByStatus(status, search?.takeIf { it.isNotBlank() }) }) { list ->
            list.map { dto ->
                CatalogItem(dto.id, dto.name, dto.sku, dto.barcode, dto.sellingPrice.toMoney(), dto.unit, dto.status)
            }
        }

    override suspend fun archiveProduct(organizationId: String, productId: String): Result<Unit> =
        setLocalProductStatusAfter(organizationId, productId, "DISCONTINUED") {
            perform("পণ্য আর্কাইভ হয়নি") { api.archiveProduct(productId) }
        }
}
