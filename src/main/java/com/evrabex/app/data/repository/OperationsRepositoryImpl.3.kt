package com.evrabex.app.data.repository

import com.evrabex.app.data.remote.api.OperationsApiService
import com.evrabex.app.data.remote.dto.ReasonRequestDto
import com.evrabex.app.domain.model.ExpenseCategoryItem
import com.evrabex.app.domain.model.PurchaseDetail
import com.evrabex.app.domain.repository.OperationsRepository

/**
 * Each method pairs one API call with its own failure label, passed to fetch or perform.
 */
class OperationsRepositoryImpl(
    private val api: OperationsApiService,
) : OperationsRepository {

    override suspend fun getPurchaseDetail(
        organizationId: String,
        purchaseId: String,
    ): Result<PurchaseDetail> = fetch(
        failureLabel = "ক্রয়ের তথ্য লোড হয়নি",
        request = { api.getPurchaseDetail(organizationId, purchaseId) },
    ) { it.toDomain() }

    /**
     * Each purchase is mapped on its own, so an empty response gives an empty list.
     */
    override suspend fun getSupplierPurchases(
        organizationId: String,
        supplierId: String,
    ): Result<List<PurchaseDetail>> = fetch(
        failureLabel = "সাপ্লায়ারের ক্রয় লোড হয়নি",
        request = { api.getPurchasesForSupplier(organizationId, supplierId) },
    ) { list -> list.map { it.toDomain() } }

    /**
     * A blank or whitespace-only reason is sent as null, so the request never carries an empty
     * reason string.
     */
    override suspend fun cancelPurchase(
        organizationId: String,
        purchaseId: String,
        reason: String?,
    ): Result<Unit> = perform(
        failureLabel = "ক্রয় বাতিল হয়নি",
    ) { api.cancelPurchase(organizationId, purchaseId, ReasonRequestDto(reason?.takeIf { it.isNotBlank() })) }

    override suspend fun getExpenseCategories(organizationId: String): Result<List<ExpenseCategoryItem>> = fetch(
        failureLabel = "খরচের ক্যাটাগরি লোড হয়নি",
        request = { api.getExpenseCategories(organizationId) },
    ) { list -> list.map { it.toDomain() } }
}
