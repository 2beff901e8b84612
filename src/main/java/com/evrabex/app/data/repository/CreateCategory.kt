/*
 * Creates a category locally first and then on the server, so the caller gets a usable Category
 * whether or not the network call succeeds. The optimistic Room row and the queued sync operation
 * share one client id and one idempotency key, and the same key is sent with the API call. The
 * server's answer then decides the outcome: a stored server row and a synced queue entry, a
 * rejected entry with the local row removed, or the optimistic data left in place.
 */
package com.evrabex.app.data.repository

import android.util.Log
import com.evrabex.app.data.local.entity.CategoryEntity
import com.evrabex.app.data.local.entity.SyncQueueAction
import com.evrabex.app.data.local.entity.SyncQueueEntity
import com.evrabex.app.data.local.entity.SyncQueueEntityType
import com.evrabex.app.data.local.entity.SyncQueueStatus
import com.evrabex.app.data.remote.dto.CreateCategoryRequestDto
import com.evrabex.app.domain.model.Category
import java.time.Instant
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException

/**
 * Offline-first create category:
 * 1) Persist optimistic [CategoryEntity] in Room.
 * 2) Serialize the request and enqueue it in the sync queue.
 * 3) Try the server; on success replace the local entity with the server one and
 *    mark the queued operation synced; a 4xx response rejects the operation.
 */
suspend fun MasterDataRepositoryImpl.createCategory(
    name: String,
    description: String?,
    organizationId: String,
): Result<Category> {
    // Local id of the optimistic row, also stored as the queue's clientId until the server id
    // replaces it.
    val clientTag = "cat_client_" + UUID.randomUUID().toString()
    val idempotencyKey = UUID.randomUUID().toString()
    // Runs of characters outside a-z0-9 collapse to one dash, and edge dashes are stripped, so
    // "Café & Tea" becomes "caf-tea". A name made only of symbols, such as "!!!", yields an empty
    // slug, and the clientTag is used instead.
    val slug = name.lowercase().trim().replace(Regex("[^a-z0-9]+"), "-").trim('-')
    val dto = CreateCategoryRequestDto(name, description)

    val optimistic = CategoryEntity(
        id = clientTag,
        organizationId = organizationId,
        name = name,
        slug = slug.ifBlank { clientTag },
        description = description,
        parentId = null,
        status = "ACTIVE",
        createdAt = Instant.now().toString(),
        updatedAt = Instant.now().toString(),
    )
    // Written before any network work so the new category is readable locally at once.
    categoryDao.upsertCategories(listOf(optimistic))

    // Returned in each case where the server row is not obtained: empty data, non-4xx errors and
    // exceptions.
    val optimisticDomain = Category(
        id = clientTag,
        organizationId = organizationId,
        name = name,
        slug = optimistic.slug,
        description = description,
        parentId = null,
        status = "ACTIVE",
    )
    // Identifies the queue row for the later markSynced or markFailed call.
    val op = UUID.randomUUID().toString()

    try {
        val payload = json.encodeToString(CreateCategoryRequestDto.serializer(), dto)
        // When syncQueueDao is null or the insert throws, nothing is queued, and the create still
        // goes on to the server call.
        syncQueueDao?.insertOperation(
            SyncQueueEntity(
                operationId = op,
                organizationId = organizationId,
                entityType = SyncQueueEntityType.CATEGORY,
                action = SyncQueueAction.CREATE,
                clientId = clientTag,
                serverId = null,
                idempotencyKey = idempotencyKey,
                payloadJson = payload,
                status = SyncQueueStatus.PENDING,
                createdAt = System.currentTimeMillis(),
                updatedAt = System.currentTimeMillis(),
            ),
        )
    } catch (e: Exception) {
        Log.e("MasterDataRepo", "Failed to enqueue category sync operation", e)
    }

    return try {
        val response = masterDataApiService.createCategory(dto, idempotencyKey)
        if (response.isSuccessful && response.body() != null) {
            val body = response.body()!!
            // A successful response without data keeps the optimistic row and the pending queue
            // entry.
            val serverDto = body.data ?: return Result.success(optimisticDomain)
            val serverId = serverDto.id
            // A blank organization id from the server falls back to the caller's value for the
            // returned Category.
            val orgId = serverDto.organizationId.takeIf { it.isNotBlank() } ?: organizationId
            val serverDomain = Category(
                id = serverId,
                organizationId = orgId,
                name = serverDto.name,
                slug = serverDto.slug,
                description = serverDto.description,
                parentId = serverDto.parentId,
                status = serverDto.status,
            )
            // The client row is deleted before the server row is upserted, so the local table does
            // not hold the category under both ids.
            categoryDao.deleteCategoryById(clientTag)
            categoryDao.upsertCategories(
                listOf(
                    CategoryEntity(
                        id = serverDto.id,
                        organizationId = organizationId,
                        name = serverDto.name,
                        slug = serverDto.slug,
                        description = serverDto.description,
                        parentId = serverDto.parentId,
                        status = serverDto.status,
                        createdAt = serverDto.createdAt,
                        updatedAt = serverDto.updatedAt,
                    ),
                ),
            )
            categoryDao.cleanupDuplicateClientCategories(organizationId)
            syncQueueDao?.markSynced(op, serverDto.id)
            Result.success(serverDomain)
        } else {
            val code = response.code()
            // The error body is read once here and reused for both the log and the rejection
            // reason.
            val errBody = response.errorBody()?.string()
            Log.e("MasterDataRepo", "createCategory HTTP $code: $errBody")
            // Any 4xx response, for example 422, is final: the operation is marked REJECTED, the
            // optimistic row is deleted and a failure is returned.
            if (code in 400..499) {
                syncQueueDao?.markFailed(op, SyncQueueStatus.REJECTED, errBody)
                categoryDao.deleteCategoryById(clientTag)
                Result.failure(Exception("Validation error ($code): ${errBody.orEmpty()}"))
            } else {
                // Other non-success codes, such as 503, keep the local row and the pending
                // operation and report success.
                Result.success(optimisticDomain)
            }
        }
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation propagates instead of being turned into an
        // offline success below.
        throw e
    } catch (e: Exception) {
        // Any other exception, network or local, still reports success. The local row and any queued
        // operation remain.
        Log.w("MasterDataRepo", "createCategory network failed; saved offline: ${e.message}")
        Result.success(optimisticDomain)
    }
}
