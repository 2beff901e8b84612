/*
 * Creates a customer offline-first: it writes an optimistic Room row under a generated client id
 * and enqueues a pending sync operation holding the serialized request and an idempotency key. It
 * then calls the server directly. On success the optimistic row is replaced by the server row, and
 * the queue entry is marked synced with the server id. A 4xx marks the entry rejected and returns
 * a failure. Other HTTP errors and thrown exceptions return the optimistic customer and leave the
 * queue entry as last written. The local row and queue entry are written before the network call,
 * so a failure partway through still leaves work for background sync.
 */
package com.evrabex.app.data.repository

import android.util.Log
import com.evrabex.app.data.local.entity.CustomerEntity
import com.evrabex.app.data.local.entity.SyncQueueAction
import com.evrabex.app.data.local.entity.SyncQueueEntity
import com.evrabex.app.data.local.entity.SyncQueueEntityType
import com.evrabex.app.data.local.entity.SyncQueueStatus
import com.evrabex.app.data.remote.dto.CreateCustomerRequestDto
import com.evrabex.app.domain.model.Customer
import kotlinx.serialization.encodeToString
import java.time.Instant
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException

/**
 * Uses the receiver's customerDao, nullable syncQueueDao, json and masterDataApiService. It
 * returns a failure only for a 4xx response. Exceptions from the local upsert or from coroutine
 * cancellation reach the caller.
 */
internal suspend fun MasterDataRepositoryImpl.createCustomerInternal(
    name: String,
    phone: String,
    alternatePhone: String?,
    email: String?,
    notes: String?,
    creditLimit: Double,
    openingBalance: Double,
    organizationId: String,
): Result<Customer> {
    // Serves as the local primary key until the server returns its own id. The queue entry also
    // stores it, so the server id can be matched back to it.
    val clientId = "cust_client_${UUID.randomUUID()}"
    // Generated once per call, stored on the queued operation and sent on the direct call, so a
    // replay after a lost response is not created twice.
    val idempotencyKey = UUID.randomUUID().toString()
    // Non-positive amounts are sent as null. For example, creditLimit 0.0 becomes null and 1500.0
    // becomes "1500.0". The local row keeps the raw doubles.
    val request = CreateCustomerRequestDto(
        name = name,
        phone = phone,
        alternatePhone = alternatePhone,
        email = email,
        notes = notes,
        creditLimit = if (creditLimit > 0.0) creditLimit.toString() else null,
        openingBalance = if (openingBalance > 0.0) openingBalance.toString() else null,
    )

    // 1. Save optimistically Room Entity
    val entity = CustomerEntity(
        id = clientId,
        organizationId = organizationId,
        branchId = null,
        customerCode = "CUST-OFFLINE",
        name = name,
        avatar = null,
        phone = phone,
        alternatePhone = alternatePhone,
        email = email,
        address = null,
        openingBalance = openingBalance,
        creditLimit = creditLimit,
        notes = notes,
        status = "ACTIVE",
        createdAt = Instant.now().toString(),
        updatedAt = Instant.now().toString()
    )
    // This call is outside any try, so a database error here propagates and nothing is queued or
    // sent.
    customerDao.upsertCustomers(listOf(entity))

    // Positional arguments follow the same order as the entity fields above. This is the value
    // returned whenever the server result is not used.
    val mappedOfflineCustomer = Customer(
        clientId,
        organizationId,
        null,
        "CUST-OFFLINE",
        name,
        null,
        phone,
        alternatePhone,
        email,
        null,
        openingBalance,
        creditLimit,
        notes,
        "ACTIVE",
    )

    // 2. Queue for Background Sync
    val operationId = UUID.randomUUID().toString()
    try {
        val payloadJson = json.encodeToString(request)
        // If syncQueueDao is null, nothing is queued, but the direct API call below still runs.
        syncQueueDao?.insertOperation(
            SyncQueueEntity(
                operationId = operationId,
                organizationId = organizationId,
                entityType = SyncQueueEntityType.CUSTOMER,
                action = SyncQueueAction.CREATE,
                clientId = clientId,
                serverId = null,
                idempotencyKey = idempotencyKey,
                payloadJson = payloadJson,
                status = SyncQueueStatus.PENDING,
                retryCount = 0,
                lastError = null,
                createdAt = System.currentTimeMillis(),
                updatedAt = System.currentTimeMillis()
            )
        )
    } catch (e: Exception) {
        // An enqueue failure is only logged. The optimistic row stays in Room and the direct call
        // is still attempted.
        Log.e("MasterDataRepo", "Failed to enqueue customer sync operation", e)
    }

    // 3. Direct API call; falls back to the optimistic row on network failure
    return try {
        val response = masterDataApiService.createCustomer(organizationId, request, idempotencyKey)
        // The null check on the body is what makes the non-null assertion on the next line hold.
        if (response.isSuccessful && response.body() != null) {
            val serverCreated = response.body()!!.data
            val mappedCustomer = Customer(
                serverCreated.id,
                serverCreated.organizationId,
                serverCreated.branchId,
                serverCreated.customerCode,
                serverCreated.name,
                serverCreated.avatar,
                serverCreated.phone,
                serverCreated.alternatePhone,
                serverCreated.email,
                serverCreated.address,
                serverCreated.openingBalance,
                serverCreated.creditLimit,
                serverCreated.notes,
                serverCreated.status,
            )

            // Reconcile: replace optimistic local row with saved server row.
            customerDao.deleteCustomerById(clientId)
            customerDao.upsertCustomers(
                listOf(
                    CustomerEntity(
                        id = serverCreated.id,
                        organizationId = serverCreated.organizationId,
                        branchId = serverCreated.branchId,
                        customerCode = serverCreated.customerCode,
                        name = serverCreated.name,
                        avatar = serverCreated.avatar,
                        phone = serverCreated.phone,
                        alternatePhone = serverCreated.alternatePhone,
                        email = serverCreated.email,
                        address = serverCreated.address,
                        openingBalance = serverCreated.openingBalance,
                        creditLimit = serverCreated.creditLimit,
                        notes = serverCreated.notes,
                        status = serverCreated.status,
                        createdAt = serverCreated.createdAt,
                        updatedAt = serverCreated.updatedAt
                    )
                )
            )
            // Runs after the server row is stored, so the server row is already in place when the
            // cleanup runs.
            customerDao.cleanupDuplicateClientCustomers(organizationId)
            // Records the server id against the operation only after the local swap has succeeded.
            // If the swap throws, the entry keeps its earlier status.
            syncQueueDao?.markSynced(operationId, serverCreated.id)

            Result.success(mappedCustomer)
        } else {
            val code = response.code()
            // The error body is read once and reused for the log, the queue error and the failure
            // message.
            val errorBodyString = response.errorBody()?.string()
            Log.e("MasterDataRepo", "createCustomer HTTP $code: $errorBodyString")
            // For example, a 422 marks the entry REJECTED and returns a failure. The optimistic
            // row written earlier is not deleted here.
            if (code in 400..499) {
                syncQueueDao?.markFailed(
                    operationId,
                    SyncQueueStatus.REJECTED,
                    errorBodyString,
                )
                Result.failure(
                    Exception("Validation error ($code): ${errorBodyString ?: ""}"),
                )
            } else {
                // Non-4xx: keep queued for background sync; return optimistic row
                Result.success(mappedOfflineCustomer)
            }
        }
    } catch (e: CancellationException) {
        // Rethrown so that cancellation is not turned into an offline success by the general catch
        // below.
        throw e
    } catch (e: Exception) {
        // Any other exception in the try lands here, including one thrown by the local reconcile after
        // the server accepted, and the caller still gets the optimistic row.
        Log.w("MasterDataRepo", "createCustomer network failed; saved offline: ${e.message}")
        Result.success(mappedOfflineCustomer)
    }
}
