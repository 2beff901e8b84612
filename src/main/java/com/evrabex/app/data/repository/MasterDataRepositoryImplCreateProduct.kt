/*
 * Creates a product offline-first: it saves a local row under a generated client id, queues a
 * pending create operation holding the serialized request, then tries the server directly. On a
 * usable response the local row is replaced by the server's row and the queued operation is marked
 * synced. On a 4xx response the operation is marked rejected and a failure is returned. Every
 * other outcome returns the local product with the queued operation still pending.
 */
package com.evrabex.app.data.repository

import android.util.Log
import com.evrabex.app.data.local.entity.ProductEntity
import com.evrabex.app.data.local.entity.SyncQueueAction
import com.evrabex.app.data.local.entity.SyncQueueEntity
import com.evrabex.app.data.local.entity.SyncQueueEntityType
import com.evrabex.app.data.local.entity.SyncQueueStatus
import com.evrabex.app.data.remote.dto.CreateProductRequestDto
import com.evrabex.app.domain.model.Product
import java.time.Instant
import java.util.UUID

internal suspend fun MasterDataRepositoryImpl.createProduct(name: String, categoryId: String, sku: String, barcode: String, brand: String, unit: String, purchasePrice: Double, sellingPrice: Double, taxRate: Double, minStock: Int, status: String, organizationId: String): Result<Product> {
    // Key of the local row until a server id replaces it after a successful response.
    val clientId = "prod_client_${UUID.randomUUID()}"
    // Names the queue entry, so that markSynced and markFailed below can find it again.
    val operationId = UUID.randomUUID().toString()
    // Stored with the queued operation and kept apart from the operation id; the direct request
    // below sends the same key, so a replay after a lost response is not created twice.
    val idempotencyKey = UUID.randomUUID().toString()

    val requestDto = CreateProductRequestDto(
        name = name, categoryId = categoryId, sku = sku, barcode = barcode,
        brand = brand, unit = unit, cost = purchasePrice, price = sellingPrice,
        taxRate = taxRate, minimumStockLevel = minStock, status = status
    )

    val entity = ProductEntity(
        id = clientId, organizationId = organizationId, categoryId = categoryId,
        categoryName = null, name = name, sku = sku, barcode = barcode,
        brand = brand, unit = unit, purchasePrice = purchasePrice,
        sellingPrice = sellingPrice, taxRate = taxRate, minimumStockLevel = minStock,
        status = status, createdAt = Instant.now().toString(), updatedAt = Instant.now().toString()
    )
    // Saving before any remote work means the product exists locally even if both queueing and the
    // request fail.
    productDao.upsertProducts(listOf(entity))

    val localProduct = Product(
        id = clientId, organizationId = organizationId, categoryId = categoryId,
        categoryName = null, name = name, sku = sku, barcode = barcode,
        brand = brand, unit = unit, purchasePrice = purchasePrice,
        sellingPrice = sellingPrice, taxRate = taxRate, minimumStockLevel = minStock,
        status = status
    )

    try {
        // Queueing failures are only logged, so the direct request still runs. When syncQueueDao
        // is null, no operation is queued at all.
        val payloadJson = json.encodeToString(CreateProductRequestDto.serializer(), requestDto)
        syncQueueDao?.insertOperation(
            SyncQueueEntity(
                operationId = operationId, organizationId = organizationId,
                entityType = SyncQueueEntityType.PRODUCT, action = SyncQueueAction.CREATE,
                clientId = clientId, idempotencyKey = idempotencyKey,
                payloadJson = payloadJson, status = SyncQueueStatus.PENDING,
                createdAt = System.currentTimeMillis(), updatedAt = System.currentTimeMillis()
            )
        )
    } catch (e: Exception) {
        Log.e("MasterDataRepo", "Failed to enqueue product sync operation", e)
    }

    return try {
        val response = masterDataApiService.createProduct(requestDto, idempotencyKey)
        // Success needs a 2xx status and a body. A body whose data is null still returns success,
        // but with the local product, and leaves the queue entry pending.
        if (response.isSuccessful && response.body() != null) {
            val dto = response.body()!!.data
            if (dto != null) {
                // A blank server organization id falls back to the caller's, so "" becomes
                // organizationId. The stored entity below always uses the caller's value.
                val resOrgId = dto.organizationId.takeIf { it.isNotBlank() } ?: organizationId
                val serverProduct = Product(
                    id = dto.id, organizationId = resOrgId,
                    categoryId = dto.categoryId, categoryName = dto.category?.name,
                    name = dto.name, sku = dto.sku, barcode = dto.barcode,
                    brand = dto.brand, unit = dto.unit, purchasePrice = dto.purchasePrice,
                    sellingPrice = dto.sellingPrice, taxRate = dto.taxRate,
                    minimumStockLevel = dto.minStock, status = dto.status
                )
                // The client-id row is removed before inserting under the server id. The two keys
                // differ, so skipping this would leave both rows.
                productDao.deleteProductById(clientId)
                productDao.upsertProducts(listOf(ProductEntity(
                    id = dto.id, organizationId = organizationId,
                    categoryId = dto.categoryId, categoryName = dto.category?.name,
                    name = dto.name, sku = dto.sku, barcode = dto.barcode,
                    brand = dto.brand, unit = dto.unit,
                    purchasePrice = dto.purchasePrice, sellingPrice = dto.sellingPrice,
                    taxRate = dto.taxRate, minimumStockLevel = dto.minStock,
                    status = dto.status, createdAt = dto.createdAt, updatedAt = dto.updatedAt
                )))
                productDao.cleanupDuplicateClientProducts(organizationId)
                // Called only after the local swap, and it records the server id against the
                // queued operation.
                syncQueueDao?.markSynced(operationId, dto.id)
                Result.success(serverProduct)
            } else Result.success(localProduct)
        } else {
            val errCode = response.code()
            val errBody = response.errorBody()?.string()
            Log.e("MasterDataRepo", "createProduct HTTP $errCode: $errBody")
            // Any 4xx, for example 409 or 422, counts as rejected and is returned as a failure. A
            // 5xx or any other non-2xx code returns the local product and keeps the operation
            // pending.
            if (errCode in 400..499) {
                syncQueueDao?.markFailed(operationId, SyncQueueStatus.REJECTED, errBody)
                Result.failure(Exception("Validation error ($errCode): ${errBody ?: ""}"))
            } else Result.success(localProduct)
        }
    } catch (e: Exception) {
        // Also reached when a DAO call throws after a successful response, so that case is
        // reported as an offline save too.
        Log.w("MasterDataRepo", "createProduct network failed; saved offline: ${e.message}")
        Result.success(localProduct)
    }
}
