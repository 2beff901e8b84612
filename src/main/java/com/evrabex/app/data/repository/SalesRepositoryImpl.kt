/*
 * Implements the sales repository on top of the remote sales API, with local fallbacks for when
 * the network fails. Branch lists are cached in memory and saved as JSON in shared preferences; if
 * the request fails, the code uses the memory cache, then the saved JSON, then a single default
 * branch. A sale is posted to the API. If that throws an I/O exception and a queue DAO is present,
 * the request is serialized into a pending sync-queue entry, a sync is triggered, and a record
 * built locally from the cart is returned. Sale lookups check the in-memory record map first, then
 * the sync queue (rebuilding a record from the stored payload), then the API. Sale lists put
 * unsynced queued sales ahead of the first remote page.
 */
package com.evrabex.app.data.repository

import android.content.Context
import com.evrabex.app.data.local.dao.SyncQueueDao
import com.evrabex.app.data.local.entity.SyncQueueAction
import com.evrabex.app.data.local.entity.SyncQueueEntity
import com.evrabex.app.data.local.entity.SyncQueueEntityType
import com.evrabex.app.data.local.entity.SyncQueueStatus
import com.evrabex.app.data.remote.api.SalesApiService
import com.evrabex.app.data.remote.dto.CreateBranchRequestDto
import com.evrabex.app.data.remote.dto.CreateSaleItemRequestDto
import com.evrabex.app.data.remote.dto.CreateSaleRequestDto
import com.evrabex.app.data.remote.dto.SaleDto
import com.evrabex.app.domain.model.Branch
import com.evrabex.app.domain.model.PosCart
import com.evrabex.app.domain.model.SaleRecord
import com.evrabex.app.domain.model.SaleRecordItem
import com.evrabex.app.domain.repository.SalesRepository
import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull

/**
 * Multi-tenant POS Sales Repository Implementation.
 */
class SalesRepositoryImpl(
    private val salesApiService: SalesApiService,
    private val syncQueueDao: SyncQueueDao? = null,
    private val context: Context? = null,
    private val json: Json = Json {
        /**
         * ignoreUnknownKeys and isLenient let saved branch JSON and queued sale payloads decode
         * even if they carry extra or loosely formatted fields.
         */
        ignoreUnknownKeys = true
        isLenient = true
        /**
         * encodeDefaults writes properties even when they equal their defaults, so a queued sale
         * payload holds every request field when it is decoded again.
         */
        encodeDefaults = true
    }
) : SalesRepository {

    // In-memory caches used as fallback when the network is unavailable
    private val cachedBranches = java.util.concurrent.ConcurrentHashMap<String, List<Branch>>()
    // Keyed by sale id. It holds server sales that were created or fetched and offline sales built
    // locally. Nothing in this class removes entries, so they last as long as the repository
    // instance. The concurrent map is used because calls run on IO dispatcher threads.
    private val localSaleRecords = java.util.concurrent.ConcurrentHashMap<String, SaleRecord>()

    override suspend fun getBranches(organizationId: String): Result<List<Branch>> = withContext(Dispatchers.IO) {
        // Null when no Context was supplied; saving is then skipped and the fallback goes straight
        // from the memory cache to the default branch.
        val prefs = context?.getSharedPreferences("evrabex_branches", Context.MODE_PRIVATE)

        // Tries the memory cache, then the saved JSON (a hit also refills the memory cache), then
        // a made-up default branch. Every path returns success, so getBranches reports success
        // even when the network and every cache fail.
        fun fallbackToCacheOrDefault(): Result<List<Branch>> {
            // Get cached or persisted, else base branch
            cachedBranches[organizationId]?.let { return Result.success(it) }
            
            // Try fallback persisted shared prefs directly
            val persisted = prefs?.getString("branches_$organizationId", null)
            // A missing key gives null here and skips straight to the default branch.
            if (persisted != null) {
                try {
                    // A decode error is swallowed and an empty saved list is ignored; in both
                    // cases the default branch is returned.
                    val list = json.decodeFromString(kotlinx.serialization.builtins.ListSerializer(Branch.serializer()), persisted)
                    if (list.isNotEmpty()) {
                        cachedBranches[organizationId] = list
                        return Result.success(list)
                    }
                } catch (_: Exception) {}
            }

            // Default return single base branch
            val defaultBranch = Branch(
                id = "main_branch",
                organizationId = organizationId,
                name = "Main Branch",
                code = "MAIN",
                isDefault = true
            )
            return Result.success(listOf(defaultBranch))
        }

        try {
            val response = salesApiService.getBranches(organizationId)
            // A success status with an empty body counts as a failure and uses the fallback.
            if (response.isSuccessful && response.body() != null) {
                val list = response.body()!!.data.map { dto ->
                    Branch(
                        id = dto.id,
                        organizationId = dto.organizationId,
                        name = dto.name,
                        code = dto.code,
                        isDefault = dto.isDefault
                    )
                }
                // An empty server list is still returned as success, but it is not cached or
                // saved, so an earlier non-empty list stays available for later fallbacks.
                if (list.isNotEmpty()) {
                    cachedBranches[organizationId] = list
                    // Persist to local settings
                    try {
                        // apply() writes in the background; any encoding or write error is ignored
                        // because the list is already in the memory cache.
                        prefs?.edit()?.putString("branches_$organizationId", json.encodeToString(kotlinx.serialization.builtins.ListSerializer(Branch.serializer()), list))?.apply()
                    } catch (_: Exception) {}
                }
                Result.success(list)
            } else {
                fallbackToCacheOrDefault()
            }
        } catch (e: Exception) {
            // Any exception, network or parsing, leads to the cached or default list rather than a
            // failure.
            fallbackToCacheOrDefault()
        }
    }

    override suspend fun createBranch(
        organizationId: String,
        name: String,
        code: String,
        address: String?,
        phone: String?,
        email: String?,
        isDefault: Boolean
    ): Result<Branch> = withContext(Dispatchers.IO) {
        // Unlike sales, branch creation has no offline queue; every error becomes a failure
        // Result.
        try {
            val response = salesApiService.createBranch(
                organizationId,
                CreateBranchRequestDto(
                    name = name,
                    phone = phone,
                    email = email,
                    address = address,
                    code = code,
                    isDefault = isDefault
                )
            )

            if (response.isSuccessful && response.body() != null) {
                val data = response.body()!!.data
                Result.success(
                    Branch(
                        id = data.id,
                        organizationId = data.organizationId,
                        name = data.name,
                        code = data.code,
                        isDefault = data.isDefault
                    )
                )
            } else {
                // Uses the "message" field of the error body when there is one, otherwise a
                // generic text with the HTTP status code.
                val errorMsg = parseErrorMessage(response.errorBody()?.string()) ?: "Failed to create branch (${response.code()})"
                Result.failure(Exception(errorMsg))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun submitSale(
        organizationId: String,
        branchId: String,
        cart: PosCart,
        idempotencyKey: String
    ): Result<SaleRecord> = withContext(Dispatchers.IO) {
        // The request is built outside the try so the same object can be serialized into the sync
        // queue when the network call throws. BigDecimal cart values are converted to doubles for
        // the DTO.
        val request = CreateSaleRequestDto(
            branchId = branchId,
            customerId = cart.selectedCustomer?.id,
            items = cart.items.map { item ->
                CreateSaleItemRequestDto(
                    productId = item.product.id,
                    quantity = item.quantity.toDouble(),
                    unitPrice = item.unitPrice.toDouble(),
                    discountAmount = item.discount.toDouble(),
                    taxAmount = item.lineTax.toDouble()
                )
            },
            discountAmount = cart.overallDiscount.toDouble(),
            taxAmount = cart.overallTax.toDouble(),
            paidAmount = cart.effectivePaidAmount.toDouble(),
            note = cart.note,
            idempotencyKey = idempotencyKey
        )

        try {
            // A non-success response is a server answer, not a network error, so it becomes a
            // failure and is never queued.
            val response = salesApiService.createSale(organizationId, request)
            if (response.isSuccessful && response.body() != null) {
                val saleRecord = mapDtoToRecord(response.body()!!.data)
                localSaleRecords[saleRecord.id] = saleRecord
                Result.success(saleRecord)
            } else {
                val errorMsg = parseErrorMessage(response.errorBody()?.string()) ?: "Sale creation failed (${response.code()})"
                Result.failure(Exception(errorMsg))
            }
        } catch (e: Exception) {
            // Only I/O-type exceptions count as a lost connection; any other exception, such as a
            // parse error, becomes a failure even when a queue is available.
            val isNetworkError = e is java.io.IOException || 
                                 e is java.net.UnknownHostException ||
                                 e is java.net.SocketTimeoutException ||
                                 e is java.net.ConnectException

            // Without a DAO there is nowhere to queue the sale, so network errors are returned as
            // failures.
            if (isNetworkError && syncQueueDao != null) {
                // Offline Fallback: Queue locally!
                val saleOfflineId = "sale_offline_${java.util.UUID.randomUUID()}"
                // Keeps the last six digits of the current millis, so the suffix ranges from 0 to
                // 999999; for example, 123456789 gives OFFLINE-456789.
                val offlineSaleNumber = "OFFLINE-${System.currentTimeMillis() % 1000000}"

                // The stored payload is the exact request that was attempted, including the same
                // idempotencyKey, which is also kept in its own column.
                val payloadJson = json.encodeToString(CreateSaleRequestDto.serializer(), request)
                val queueOp = SyncQueueEntity(
                    operationId = java.util.UUID.randomUUID().toString(),
                    organizationId = organizationId,
                    entityType = SyncQueueEntityType.SALE,
                    action = SyncQueueAction.CREATE,
                    serverId = null,
                    clientId = saleOfflineId,
                    idempotencyKey = idempotencyKey,
                    payloadJson = payloadJson,
                    status = SyncQueueStatus.PENDING,
                    createdAt = System.currentTimeMillis(),
                    updatedAt = System.currentTimeMillis()
                )
                // An exception thrown here is not caught, so it leaves submitSale as an exception
                // rather than as a failure Result.
                syncQueueDao.insertOperation(queueOp)

                // Trigger immediate sync background scan
                context?.let {
                    try {
                        // Scheduling errors are ignored because the entry is already stored in the
                        // queue.
                        com.evrabex.app.sync.SyncWorker.triggerImmediateSync(it)
                    } catch (_: Exception) {}
                }

                // Uses only the in-memory branch cache, not the saved copy, and falls back to
                // "Main Branch".
                val resolvedBranchName = cachedBranches[organizationId]?.find { it.id == branchId }?.name ?: "Main Branch"
                
                // Built from the cart's BigDecimal totals with status COMPLETED. While it stays in
                // localSaleRecords, getSaleDetails returns this record instead of one rebuilt from
                // the queue marked OFFLINE_PENDING.
                val offlineRecord = SaleRecord(
                    id = saleOfflineId,
                    organizationId = organizationId,
                    branchId = branchId,
                    branchName = resolvedBranchName,
                    customerId = cart.selectedCustomer?.id,
                    customerName = cart.selectedCustomer?.name,
                    customerPhone = cart.selectedCustomer?.phone,
                    saleNumber = offlineSaleNumber,
                    invoiceNumber = offlineSaleNumber,
                    status = "COMPLETED",
                    completedAt = java.time.Instant.now().toString(),
                    subtotal = cart.subtotal,
                    discountAmount = cart.overallDiscount,
                    taxAmount = cart.overallTax,
                    totalAmount = cart.grandTotal,
                    paidAmount = cart.effectivePaidAmount,
                    dueAmount = cart.dueAmount,
                    note = cart.note,
                    items = cart.items.map { item ->
                        SaleRecordItem(
                            productId = item.product.id,
                            productName = item.product.name,
                            sku = item.product.sku,
                            quantity = item.quantity.toDouble(),
                            unitPrice = item.unitPrice,
                            lineTotal = item.lineTotal,
                            unit = item.product.unit
                        )
                    }
                )
                // Stored so that getSaleDetails and getSales can find the offline sale during this
                // process's lifetime.
                localSaleRecords[saleOfflineId] = offlineRecord
                Result.success(offlineRecord)
            } else {
                Result.failure(e)
            }
        }
    }

    // Lookup order: the in-memory map, then a SALE entry in the sync queue matched by clientId,
    // then the API. The first hit wins and is cached.
    override suspend fun getSaleDetails(organizationId: String, saleId: String): Result<SaleRecord> = withContext(Dispatchers.IO) {
        // Priority 1: Check Local SaleRecord Cache
        localSaleRecords[saleId]?.let { return@withContext Result.success(it) }

        // Priority 2: Check Room Sync Queue (populate pending offline sale!)
        syncQueueDao?.getOperationByClientId(saleId)?.let { queueOp ->
            if (queueOp.entityType == SyncQueueEntityType.SALE) {
                // Customer name, phone, product names and SKU are not in the queued payload, so
                // placeholders and nulls are used below.
                try {
                    val origRequest = json.decodeFromString(CreateSaleRequestDto.serializer(), queueOp.payloadJson)
                    // A null unit price counts as 0.0; for example, 3 × null adds nothing to the
                    // subtotal.
                    val sub = origRequest.items.sumOf { it.quantity * (it.unitPrice ?: 0.0) }
                    val disc = origRequest.discountAmount ?: 0.0
                    val taxAmt = origRequest.taxAmount ?: 0.0
                    val paid = origRequest.paidAmount ?: 0.0
                    // For example, 2 × 10.0 gives a subtotal of 20.0. With a discount of 1.5 and
                    // tax of 0.75, the total is 19.25; per-item discounts and taxes are taken off
                    // and added the same way. If 25.0 is paid, due clamps to 0.0 rather than -5.75.
                    val totalAmt = (sub - disc + taxAmt + origRequest.items.sumOf { (it.taxAmount ?: 0.0) - (it.discountAmount ?: 0.0) })
                    // Line totals below use the same formula per item: quantity × price − item
                    // discount + item tax.
                    val dueAmt = (totalAmt - paid).coerceAtLeast(0.0)

                    // clientId is normally the offline sale id; operationId is used only when
                    // clientId is null.
                    val recSaleId = queueOp.clientId ?: queueOp.operationId
                    val dbOrgId = queueOp.organizationId
                    // When the branch is not in the memory cache, this path uses "Offline Branch",
                    // while submitSale uses "Main Branch".
                    val resolvedBrName = cachedBranches[queueOp.organizationId]?.find { it.id == origRequest.branchId }?.name ?: "Offline Branch"

                    // Any queue status other than SYNCED is shown as OFFLINE_PENDING.
                    val saleStatus = if (queueOp.status == SyncQueueStatus.SYNCED) "COMPLETED" else "OFFLINE_PENDING"
                    val record = SaleRecord(
                        id = recSaleId,
                        organizationId = dbOrgId,
                        branchId = origRequest.branchId,
                        branchName = resolvedBrName,
                        customerId = origRequest.customerId,
                        customerName = null,
                        customerPhone = null,
                        saleNumber = "OFFLINE-${queueOp.createdAt % 1000000}",
                        invoiceNumber = "OFFLINE-${queueOp.createdAt % 1000000}",
                        status = saleStatus,
                        completedAt = java.time.Instant.ofEpochMilli(queueOp.createdAt).toString(),
                        subtotal = BigDecimal.valueOf(sub).setScale(2, RoundingMode.HALF_UP),
                        discountAmount = BigDecimal.valueOf(disc).setScale(2, RoundingMode.HALF_UP),
                        taxAmount = BigDecimal.valueOf(taxAmt).setScale(2, RoundingMode.HALF_UP),
                        totalAmount = BigDecimal.valueOf(totalAmt).setScale(2, RoundingMode.HALF_UP),
                        paidAmount = BigDecimal.valueOf(paid).setScale(2, RoundingMode.HALF_UP),
                        dueAmount = BigDecimal.valueOf(dueAmt).setScale(2, RoundingMode.HALF_UP),
                        note = origRequest.note,
                        items = origRequest.items.map { item ->
                            SaleRecordItem(
                                productId = item.productId,
                                productName = "Product",
                                sku = null,
                                quantity = item.quantity,
                                unitPrice = BigDecimal.valueOf(item.unitPrice ?: 0.0).setScale(2, RoundingMode.HALF_UP),
                                lineTotal = BigDecimal.valueOf(item.quantity * (item.unitPrice ?: 0.0) - (item.discountAmount ?: 0.0) + (item.taxAmount ?: 0.0)).setScale(2, RoundingMode.HALF_UP),
                                unit = "pcs"
                            )
                        }
                    )
                    // Cached under the requested id. Later calls hit the map first, so this
                    // record's status stays as it is now, even after the queue entry is later
                    // marked SYNCED.
                    localSaleRecords[saleId] = record
                    return@withContext Result.success(record)
                } catch (e: Exception) {
                    // Fall back if serialization fails
                }
            }
        }

        // Priority 3: General API Fetch
        try {
            // Reached when the id is in neither the map nor the queue, or when the queued payload
            // failed to decode.
            val response = salesApiService.getSale(organizationId, saleId)
            if (response.isSuccessful && response.body() != null) {
                val record = mapDtoToRecord(response.body()!!.data)
                // Cached by the server's id, which getSales also reads from this map.
                localSaleRecords[record.id] = record
                Result.success(record)
            } else {
                val errorMsg = parseErrorMessage(response.errorBody()?.string()) ?: "Failed to fetch sale details (${response.code()})"
                Result.failure(Exception(errorMsg))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun getSales(
        organizationId: String,
        page: Int,
        limit: Int,
        search: String?,
        branchId: String?,
        status: String?,
        customerId: String?
    ): Result<List<SaleRecord>> = withContext(Dispatchers.IO) {
        // This snapshot is taken before the request and narrowed like it: by branchId, status,
        // customerId, and search on the sale or invoice number or the customer's name or phone.
        val localList = localSaleRecords.values.filter {
            // search is trimmed and matched case-insensitively as a substring; a blank or null
            // search matches every record.
            it.organizationId == organizationId && (branchId == null || it.branchId == branchId) &&
                (status == null || it.status == status) && (customerId == null || it.customerId == customerId) &&
                (search.isNullOrBlank() || listOfNotNull(it.saleNumber, it.invoiceNumber, it.customerName, it.customerPhone)
                    .any { field -> field.contains(search.trim(), ignoreCase = true) })
        }
        // Only the first page receives local records on success; a failed call returns the whole
        // filtered local snapshot.
        try {
            val response = salesApiService.getSales(
                organizationId = organizationId,
                page = page,
                limit = limit,
                search = search,
                branchId = branchId,
                status = status,
                customerId = customerId
            )
            if (response.isSuccessful && response.body() != null) {
                val remoteRecords = response.body()!!.data.map { mapDtoToRecord(it) }
                val remoteIds = remoteRecords.map { it.id }.toSet()
                // Only offline sales still waiting in the queue are put ahead of the remote records,
                // on the first page; cached server sales and uploaded offline sales are not.
                val pendingLocalItems = localList.filter {
                    // With no DAO, or no queue entry for the id, the comparison is not true, so
                    // the record is left out. Records already returned by the server are also
                    // skipped.
                    page == 1 && !remoteIds.contains(it.id) &&
                        syncQueueDao?.getOperationByClientId(it.id)?.let { op -> op.status != SyncQueueStatus.SYNCED } == true
                }
                // Pending sales come first and are not counted against limit, so with limit 20 and
                // 2 pending sales the list holds 22 records.
                Result.success(pendingLocalItems + remoteRecords)
            } else {
                // On an error status the local snapshot is returned without paging. It includes
                // cached server sales and synced offline sales, in the map's iteration order.
                if (localList.isNotEmpty()) {
                    Result.success(localList.toList())
                } else {
                    // The error is reported only when there is no local data to show.
                    val errorMsg = parseErrorMessage(response.errorBody()?.string()) ?: "Failed to load sales list (${response.code()})"
                    Result.failure(Exception(errorMsg))
                }
            }
        } catch (e: Exception) {
            // Same fallback as for an error status, so any exception is hidden whenever some local
            // record matches the filters.
            if (localList.isNotEmpty()) {
                Result.success(localList.toList())
            } else {
                Result.failure(e)
            }
        }
    }

    // Rounds each amount to two decimals with HALF_UP and recomputes the due amount from total and
    // paid. For example, total 50.0 and paid 20.0 give 30.00, while paid 60.0 gives 0.00 rather
    // than −10.00.
    private fun mapDtoToRecord(dto: SaleDto): SaleRecord {
        val totalAmt = BigDecimal.valueOf(dto.totalAmount).setScale(2, RoundingMode.HALF_UP)
        val paidAmt = BigDecimal.valueOf(dto.paidAmount).setScale(2, RoundingMode.HALF_UP)
        val dueAmt = totalAmt.subtract(paidAmt).coerceAtLeast(BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP)
        
        return SaleRecord(
            id = dto.id,
            organizationId = dto.organizationId,
            branchId = dto.branchId,
            branchName = dto.branch?.name,
            customerId = dto.customerId,
            customerName = dto.customer?.name,
            customerPhone = dto.customer?.phone,
            saleNumber = dto.saleNumber,
            invoiceNumber = dto.invoiceNumber,
            status = dto.status,
            completedAt = dto.completedAt ?: dto.createdAt,
            subtotal = BigDecimal.valueOf(dto.subtotal).setScale(2, RoundingMode.HALF_UP),
            discountAmount = BigDecimal.valueOf(dto.discountAmount).setScale(2, RoundingMode.HALF_UP),
            taxAmount = BigDecimal.valueOf(dto.taxAmount).setScale(2, RoundingMode.HALF_UP),
            totalAmount = totalAmt,
            paidAmount = paidAmt,
            dueAmount = dueAmt,
            note = dto.note,
            items = dto.items.map { item ->
                SaleRecordItem(
                    productId = item.productId,
                    productName = item.product?.name ?: "Item",
                    sku = item.product?.sku,
                    quantity = item.quantity,
                    unitPrice = BigDecimal.valueOf(item.unitPrice).setScale(2, RoundingMode.HALF_UP),
                    lineTotal = BigDecimal.valueOf(item.lineTotal).setScale(2, RoundingMode.HALF_UP),
                    unit = item.product?.unit ?: "pcs"
                )
            }
        )
    }

    // Reads the "message" field of a JSON error body. A string is returned as is (a JSON null
    // gives null), and an array is joined with ", "; for example ["name required","code taken"]
    // gives "name required, code taken". Array items that are not primitives become empty strings.
    // A blank body, a body that is not a JSON object, a missing field or unparsable JSON all give
    // null, so callers fall back to their status-code message.
    private fun parseErrorMessage(errorBody: String?): String? {
        if (errorBody.isNullOrBlank()) return null
        return try {
            // A separate parser is created on each call rather than reusing the injected json
            // instance.
            val jsonParser = Json { ignoreUnknownKeys = true }
            val element = jsonParser.parseToJsonElement(errorBody)
            if (element is kotlinx.serialization.json.JsonObject) {
                val messageVal = element["message"]
                when (messageVal) {
                    is kotlinx.serialization.json.JsonPrimitive -> messageVal.contentOrNull
                    is kotlinx.serialization.json.JsonArray -> messageVal.joinToString(", ") {
                        (it as? kotlinx.serialization.json.JsonPrimitive)?.content ?: ""
                    }
                    else -> null
                }
            } else null
        } catch (e: Exception) {
            null
        }
    }
}
