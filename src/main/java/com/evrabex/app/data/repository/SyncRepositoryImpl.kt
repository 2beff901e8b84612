/*
 * Keeps a per-organization queue of local create, update and delete operations in step with a
 * server, and pulls server changes into local category, product and customer tables. Callers add
 * PENDING rows through enqueueOperation. processPendingUploads claims up to 50 of them by moving
 * them to PROCESSING, sends them as one batch, and records each per-operation result.
 * processIncrementalDownload fetches one page of changes since a cursor kept in sync metadata,
 * upserts them and stores the next cursor; syncNow runs both in that order. The observe methods
 * expose queue rows, the pending count and the metadata as flows, and all DAO and network work
 * runs on Dispatchers.IO.
 */
package com.evrabex.app.data.repository

import com.evrabex.app.data.local.dao.CategoryDao
import com.evrabex.app.data.local.dao.CustomerDao
import com.evrabex.app.data.local.dao.ProductDao
import com.evrabex.app.data.local.dao.SyncQueueDao
import com.evrabex.app.data.local.entity.CategoryEntity
import com.evrabex.app.data.local.entity.CustomerEntity
import com.evrabex.app.data.local.entity.ProductEntity
import com.evrabex.app.data.local.entity.SyncMetadataEntity
import com.evrabex.app.data.local.entity.SyncQueueAction
import com.evrabex.app.data.local.entity.SyncQueueEntity
import com.evrabex.app.data.local.entity.SyncQueueEntityType
import com.evrabex.app.data.local.entity.SyncQueueStatus
import com.evrabex.app.data.remote.api.SyncApiService
import com.evrabex.app.data.remote.dto.SyncEntityTypeDto
import com.evrabex.app.data.remote.dto.SyncOperationActionDto
import com.evrabex.app.data.remote.dto.SyncOperationDto
import com.evrabex.app.data.remote.dto.SyncOperationStatusDto
import com.evrabex.app.data.remote.dto.SyncUploadRequestDto
import com.evrabex.app.domain.model.SyncQueueItem
import com.evrabex.app.domain.model.SyncStatus
import com.evrabex.app.domain.repository.SyncRepository
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * The default Json instance ignores unknown keys and parses leniently, and here it is used only to
 * turn each queued payload string into a JSON object at upload time.
 */
class SyncRepositoryImpl(
    private val syncApiService: SyncApiService,
    private val categoryDao: CategoryDao,
    private val productDao: ProductDao,
    private val customerDao: CustomerDao,
    private val syncQueueDao: SyncQueueDao,
    private val json: Json = Json { ignoreUnknownKeys = true; isLenient = true }
) : SyncRepository {

    // Each emission of the DAO flow is mapped row by row to domain items, so observers get a new
    // list whenever the DAO flow emits.
    override fun observeQueue(organizationId: String): Flow<List<SyncQueueItem>> {
        return syncQueueDao.observeAllOperations(organizationId).map { list ->
            list.map { it.toDomain() }
        }
    }

    override fun observePendingCount(organizationId: String): Flow<Int> {
        return syncQueueDao.observeCountByStatus(organizationId, SyncQueueStatus.PENDING)
    }

    // combine emits nothing until both the pending count and the metadata flow have emitted once,
    // then emits again whenever either one changes.
    override fun observeSyncStatus(organizationId: String): Flow<SyncStatus> {
        return combine(
            syncQueueDao.observeCountByStatus(organizationId, SyncQueueStatus.PENDING),
            syncQueueDao.observeMetadata(organizationId)
        ) { pendingCount, metadata ->
            syncStatusOf(pendingCount, metadata)
        }
    }

    override suspend fun enqueueOperation(
        organizationId: String,
        entityType: SyncQueueEntityType,
        action: SyncQueueAction,
        clientId: String?,
        serverId: String?,
        idempotencyKey: String,
        payloadJson: String
    ): Result<String> = withContext(Dispatchers.IO) {
        // Any exception from the insert becomes a failed Result instead of being thrown to the
        // caller; on success the freshly generated UUID is returned as the operation id.
        runCatching {
            val operationId = java.util.UUID.randomUUID().toString()
            syncQueueDao.insertOperation(
                SyncQueueEntity(
                    operationId = operationId,
                    organizationId = organizationId,
                    entityType = entityType,
                    action = action,
                    clientId = clientId,
                    serverId = serverId,
                    idempotencyKey = idempotencyKey,
                    payloadJson = payloadJson,
                    status = SyncQueueStatus.PENDING,
                    retryCount = 0,
                    lastError = null,
                    createdAt = System.currentTimeMillis(),
                    updatedAt = System.currentTimeMillis()
                )
            )
            operationId
        }
    }

    override suspend fun retryOperation(operationId: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // The reset row becomes eligible again for a later processPendingUploads pass, subject
            // to that pass's limit of 50.
            syncQueueDao.resetToPending(operationId)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun syncNow(organizationId: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // The upload result is checked only after the download, so the download runs even after a failed upload
            val uploadResult = processPendingUploads(organizationId)
            val downloadResult = processIncrementalDownload(organizationId)
            // If both steps failed, the upload exception is thrown first, so only that error
            // reaches the caller.
            uploadResult.getOrThrow()
            downloadResult.getOrThrow()
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun processPendingUploads(organizationId: String): Result<Int> = withContext(Dispatchers.IO) {
        // Both values are declared outside the try so the catch block can put claimed but
        // unsettled operations back to PENDING; if the failure happens before any claim, the list
        // is still empty and nothing is reset.
        var operationsToUpload = emptyList<SyncQueueEntity>()
        val settledIds = mutableSetOf<String>()
        try {
            // The cutoff is two minutes before now: at now = 1_000_000 ms it is 880_000 ms, and it
            // is handed to the DAO to recover PROCESSING rows older than that.
            val staleTimeThreshold = System.currentTimeMillis() - 2 * 60 * 1000L // 2 minutes
            syncQueueDao.recoverStaleProcessingOperations(organizationId, staleTimeThreshold)

            // At most 50 pending operations go out per pass; any others wait for a later call.
            val pendingList = syncQueueDao.getOperationsByStatus(
                orgId = organizationId,
                status = SyncQueueStatus.PENDING,
                limit = 50
            )

            if (pendingList.isEmpty()) {
                return@withContext Result.success(0)
            }

            // Transition pending operations to PROCESSING
            val processedIds = mutableListOf<String>()
            for (op in pendingList) {
                // The transition is conditional on the row still being PENDING, so a row whose
                // status changed in the meantime returns 0 and is left out of this batch.
                val updated = syncQueueDao.transitionStatus(
                    operationId = op.operationId,
                    expectedCurrentStatus = SyncQueueStatus.PENDING,
                    newStatus = SyncQueueStatus.PROCESSING
                )
                if (updated > 0) {
                    processedIds.add(op.operationId)
                }
            }

            // Filtering pendingList, not processedIds, keeps the DAO's original order and the full
            // entities.
            operationsToUpload = pendingList.filter { it.operationId in processedIds }
            if (operationsToUpload.isEmpty()) {
                return@withContext Result.success(0)
            }

            val batchRequest = SyncUploadRequestDto(
                operations = operationsToUpload.map { op ->
                    val parsedPayload = try {
                        // A payload that does not parse as a JSON object is sent as an empty
                        // object, so one bad row does not stop the whole batch.
                        json.parseToJsonElement(op.payloadJson).jsonObject
                    } catch (e: Exception) {
                        JsonObject(emptyMap())
                    }
                    SyncOperationDto(
                        operationId = op.operationId,
                        entityType = op.entityType.toDto(),
                        action = op.action.toDto(),
                        clientId = op.clientId,
                        serverId = op.serverId,
                        clientTimestamp = Instant.ofEpochMilli(op.createdAt).toString(),
                        data = parsedPayload
                    )
                }
            )

            val response = syncApiService.uploadBatch(organizationId, batchRequest)
            // On an HTTP error or a missing body, no per-operation result exists, so every claimed
            // operation goes back to PENDING with the status code in its error message.
            if (!response.isSuccessful || response.body() == null) {
                val errorMsg = "Upload batch failed with status code ${response.code()}"
                operationsToUpload.forEach { op ->
                    syncQueueDao.markFailed(op.operationId, SyncQueueStatus.PENDING, errorMsg)
                }
                return@withContext Result.failure(Exception(errorMsg))
            }

            // A body without data throws, and the catch block then resets all claimed operations,
            // since none are settled yet.
            val uploadResp = response.body()!!.data
                ?: throw Exception("Upload response data was empty")

            var processedCount = 0
            // Results are matched by operationId. A claimed operation with no result in the
            // response is not touched here and stays PROCESSING until stale recovery in a later
            // pass.
            uploadResp.results.forEach { result ->
                when (result.status) {
                    SyncOperationStatusDto.SUCCESS -> {
                        syncQueueDao.markSynced(result.operationId, result.serverId)
                        settledIds.add(result.operationId)
                        // After a successful upload, the local entity stored under the client id
                        // is deleted. Only PRODUCT, CATEGORY and CUSTOMER have tables handled
                        // here; other entity types, or operations with no clientId, delete
                        // nothing.
                        val operation = operationsToUpload.find { it.operationId == result.operationId }
                        val clientId = operation?.clientId
                        if (operation != null && clientId != null) {
                            when (operation.entityType) {
                                SyncQueueEntityType.PRODUCT -> productDao.deleteProductById(clientId)
                                SyncQueueEntityType.CATEGORY -> categoryDao.deleteCategoryById(clientId)
                                SyncQueueEntityType.CUSTOMER -> customerDao.deleteCustomerById(clientId)
                                else -> {}
                            }
                        }
                        // Only successes are counted, so the returned number excludes conflicts,
                        // rejections and skips.
                        processedCount++
                    }
                    SyncOperationStatusDto.CONFLICT -> {
                        // The stored error falls back from the server message to the conflict
                        // reason and then to fixed text.
                        val errorMsg = result.message ?: result.conflictDetails?.reason ?: "Conflict detected"
                        syncQueueDao.markFailed(result.operationId, SyncQueueStatus.CONFLICT, errorMsg)
                        settledIds.add(result.operationId)
                    }
                    // SKIPPED is recorded exactly like REJECTED, with the REJECTED status.
                    SyncOperationStatusDto.REJECTED, SyncOperationStatusDto.SKIPPED -> {
                        val errorMsg = result.message ?: "Rejected by server"
                        syncQueueDao.markFailed(result.operationId, SyncQueueStatus.REJECTED, errorMsg)
                        settledIds.add(result.operationId)
                    }
                }
            }

            productDao.cleanupDuplicateClientProducts(organizationId)
            categoryDao.cleanupDuplicateClientCategories(organizationId)
            customerDao.cleanupDuplicateClientCustomers(organizationId)

            Result.success(processedCount)
        } catch (e: Exception) {
            // Only operations without a recorded server result return to PENDING. If an exception
            // hits midway through the results loop, rows already marked synced, conflicted or
            // rejected keep that status.
            operationsToUpload.filter { it.operationId !in settledIds }.forEach { op ->
                syncQueueDao.markFailed(op.operationId, SyncQueueStatus.PENDING, e.localizedMessage ?: "Upload network failure")
            }
            Result.failure(e)
        }
    }

    override suspend fun processIncrementalDownload(organizationId: String): Result<String> = withContext(Dispatchers.IO) {
        try {
            val metadata = syncQueueDao.getMetadata(organizationId)
            // With no metadata row, the cursor is null and the request asks for changes from the
            // start.
            val currentCursor = metadata?.lastDownloadCursor

            val response = syncApiService.downloadChanges(
                organizationId = organizationId,
                since = currentCursor,
                limit = 100
            )

            // On failure the old cursor is saved unchanged along with the error text, so the next
            // call asks for the same window again.
            if (!response.isSuccessful || response.body() == null) {
                val errorStr = "Incremental download failed with code ${response.code()}"
                syncQueueDao.saveMetadata(
                    SyncMetadataEntity(
                        organizationId = organizationId,
                        lastDownloadCursor = currentCursor,
                        lastSyncTimestamp = System.currentTimeMillis(),
                        lastSyncError = errorStr
                    )
                )
                return@withContext Result.failure(Exception(errorStr))
            }

            val downloadResp = response.body()!!.data
                ?: throw Exception("Download response data was empty")

            // syncedAt reads the clock for each element, so rows in one batch can differ by a few
            // milliseconds.
            val categoryEntities = downloadResp.categories.map {
                CategoryEntity(
                    id = it.id,
                    organizationId = it.organizationId,
                    name = it.name,
                    slug = it.slug,
                    description = it.description,
                    parentId = it.parentId,
                    status = it.status,
                    createdAt = it.createdAt,
                    updatedAt = it.updatedAt,
                    syncedAt = System.currentTimeMillis()
                )
            }

            val productEntities = downloadResp.products.map {
                ProductEntity(
                    id = it.id,
                    organizationId = it.organizationId,
                    categoryId = it.categoryId,
                    categoryName = it.category?.name,
                    name = it.name,
                    sku = it.sku,
                    barcode = it.barcode,
                    brand = it.brand,
                    unit = it.unit,
                    purchasePrice = it.purchasePrice,
                    sellingPrice = it.sellingPrice,
                    taxRate = it.taxRate,
                    minStock = it.minStock,
                    status = it.status,
                    createdAt = it.createdAt,
                    updatedAt = it.updatedAt,
                    syncedAt = System.currentTimeMillis()
                )
            }

            val customerEntities = downloadResp.customers.map {
                CustomerEntity(
                    id = it.id,
                    organizationId = it.organizationId,
                    branchId = it.branchId,
                    customerCode = it.customerCode,
                    name = it.name,
                    avatar = it.avatar,
                    phone = it.phone,
                    alternatePhone = it.alternatePhone,
                    email = it.email,
                    address = it.address,
                    openingBalance = it.openingBalance,
                    creditLimit = it.creditLimit,
                    notes = it.notes,
                    status = it.status,
                    createdAt = it.createdAt,
                    updatedAt = it.updatedAt,
                    syncedAt = System.currentTimeMillis()
                )
            }

            // Empty lists skip the DAO call entirely.
            if (categoryEntities.isNotEmpty()) categoryDao.upsertCategories(categoryEntities)
            if (productEntities.isNotEmpty()) productDao.upsertProducts(productEntities)
            if (customerEntities.isNotEmpty()) customerDao.upsertCustomers(customerEntities)

            // Cleanup runs after the upserts, so it sees the rows that were just downloaded.
            productDao.cleanupDuplicateClientProducts(organizationId)
            categoryDao.cleanupDuplicateClientCategories(organizationId)
            customerDao.cleanupDuplicateClientCustomers(organizationId)

            // The cursor advances only after every upsert and cleanup has succeeded. If any of
            // them throws, the catch returns a failure, the old cursor stays, and the same page is
            // fetched again next time.
            syncQueueDao.saveMetadata(
                SyncMetadataEntity(
                    organizationId = organizationId,
                    lastDownloadCursor = downloadResp.nextCursor,
                    lastSyncTimestamp = System.currentTimeMillis(),
                    lastSyncError = null
                )
            )

            // Each call fetches a single page of at most 100 changes; getting more needs another
            // call, which starts from the saved cursor.
            Result.success(downloadResp.nextCursor)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // Every field is copied one-to-one, so a field added to the entity must also be added here for
    // observers to see it.
    private fun SyncQueueEntity.toDomain() = SyncQueueItem(
        operationId = operationId,
        organizationId = organizationId,
        entityType = entityType,
        action = action,
        clientId = clientId,
        serverId = serverId,
        idempotencyKey = idempotencyKey,
        payloadJson = payloadJson,
        status = status,
        retryCount = retryCount,
        lastError = lastError,
        createdAt = createdAt,
        updatedAt = updatedAt
    )

    // This when has no else branch, so adding a SyncQueueEntityType value will not compile until
    // it is mapped here.
    private fun SyncQueueEntityType.toDto() = when (this) {
        SyncQueueEntityType.CUSTOMER -> SyncEntityTypeDto.CUSTOMER
        SyncQueueEntityType.CATEGORY -> SyncEntityTypeDto.CATEGORY
        SyncQueueEntityType.PRODUCT -> SyncEntityTypeDto.PRODUCT
        SyncQueueEntityType.SALE -> SyncEntityTypeDto.SALE
        SyncQueueEntityType.PAYMENT -> SyncEntityTypeDto.PAYMENT
        SyncQueueEntityType.INVENTORY_ADJUSTMENT -> SyncEntityTypeDto.INVENTORY_ADJUSTMENT
    }

    // Each local action maps to the DTO action of the same name.
    private fun SyncQueueAction.toDto() = when (this) {
        SyncQueueAction.CREATE -> SyncOperationActionDto.CREATE
        SyncQueueAction.UPDATE -> SyncOperationActionDto.UPDATE
        SyncQueueAction.DELETE -> SyncOperationActionDto.DELETE
    }
}
