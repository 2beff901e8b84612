package com.evrabex.app.data.repository

import com.evrabex.app.data.remote.api.OperationsApiService
import com.evrabex.app.data.remote.dto.StockOutRequestDto
import com.evrabex.app.data.remote.dto.StockTransferRequestDto
import com.evrabex.app.data.remote.dto.TransferItemRequestDto
import com.evrabex.app.domain.repository.OperationsRepository
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

class OperationsRepositoryImpl(
    private val api: OperationsApiService,
    private val ioDispatcher: CoroutineDispatcher,
) : OperationsRepository {

    override suspend fun restoreProduct(organizationId: String, productId: String): Result<Unit> =
        setLocalProductStatusAfter(organizationId, productId, "ACTIVE") {
            perform("পণ্য ফেরত আনা যায়নি") { api.restoreProduct(productId) }
        }

    // Runs the remote action and, only if it succeeded, mirrors the new status into the local product data.
    private suspend fun setLocalProductStatusAfter(
        organizationId: String,
        productId: String,
        status: String,
        action: suspend () -> Result<Unit>,
    ): Result<Unit> {
        val result = action()
        if (result.isSuccess) {
            withContext(ioDispatcher) {
                productDao.updateStatus(productId, organizationId, status)
            }
        }
        return result
    }

    override suspend fun stockOut(
        branchId: String,
        productId: String,
        quantity: Double,
        note: String?,
        idempotencyKey: String?,
    ): Result<Unit> {
        // Zero and negative quantities fail locally before the API is called.
        if (quantity <= 0.0) return Result.failure(IllegalArgumentException("সঠিক পরিমাণ লিখুন"))
        return perform("স্টক আউট হয়নি") {
            api.stockOut(
                StockOutRequestDto(
                    branchId = branchId,
                    productId = productId,
                    quantity = quantity,
                    note = note?.takeIf { it.isNotBlank() },
                    idempotencyKey = idempotencyKey,
                ),
            )
        }
    }

    override suspend fun transferStock(
        fromBranchId: String,
        toBranchId: String,
        items: Map<String, Double>,
        note: String?,
        idempotencyKey: String?,
    ): Result<String> {
        // Same-branch transfers are refused before the items are even looked at.
        if (fromBranchId == toBranchId) {
            return Result.failure(IllegalArgumentException("একই শাখায় ট্রান্সফার করা যায় না"))
        }
        // Zero or negative quantities are dropped silently rather than rejected, so {"a" to 2.0,
        // "b" to 0.0} sends a single line for "a". Map keys keep it to one line per product.
        val lines = items
            .filter { (_, qty) -> qty > 0.0 }
            .map { (productId, qty) -> TransferItemRequestDto(productId, qty) }
        // This check runs after filtering, so a map holding only zero quantities fails here
        // without any network call.
        if (lines.isEmpty()) return Result.failure(IllegalArgumentException("অন্তত একটি পণ্যের পরিমাণ দিন"))
        val request = StockTransferRequestDto(
            fromBranchId = fromBranchId,
            toBranchId = toBranchId,
            items = lines,
            note = note?.takeIf { it.isNotBlank() },
            idempotencyKey = idempotencyKey,
        )
        // On success the result carries the server's transferId.
        return fetch(
            failureLabel = "স্টক ট্রান্সফার হয়নি",
            request = { api.transferStock(request) },
            transform = { it.transferId },
        )
    }
}
