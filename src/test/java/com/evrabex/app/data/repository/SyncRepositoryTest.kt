/*
 * Checks how processPendingUploads sets each queued operation's status from the server's answer,
 * and how retryOperation puts a failed operation back for another upload. Two writes are queued
 * offline and then uploaded: the server refuses one as a conflict and rejects the other. The
 * conflicting sale is retried after stock arrives and is accepted. A final syncNow with the server
 * offline must fail.
 */
package com.evrabex.app.data.repository

import com.evrabex.app.data.local.entity.SyncQueueEntityType
import com.evrabex.app.data.local.entity.SyncQueueStatus
import com.evrabex.app.domain.model.CartItem
import com.evrabex.app.domain.model.PosCart
import com.evrabex.app.testsupport.AppTest
import java.math.BigDecimal
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SyncRepositoryTest : AppTest() {

    @Test
    fun uploadResultsSetEachOperationsStatusAndARetriedOperationIsSentAgain() = runBlocking {
        val (orgId, branchId) = newShop()
        val master = container.masterDataRepository
        val sync = container.syncRepository
        val salt = master.createProduct(orgId, "Salt", sellingPrice = 10.0).getOrThrow()

        // Queued while offline: a sale of stock the branch does not have, and a nameless customer.
        server.offline = true
        try {
            container.salesRepository.submitSale(orgId, branchId, PosCart(listOf(CartItem(salt, 3, BigDecimal("10")))),
                UUID.randomUUID().toString()).getOrThrow()
            master.createCustomer(orgId, " ").getOrThrow()
        } finally { server.offline = false }
        assertEquals(2, sync.observeSyncStatus(orgId).first().pendingCount)

        // The returned count is 0 because neither write is accepted. The sale gets CONFLICT with
        // the server's message and the customer gets REJECTED, and neither counts as pending any
        // more.
        assertEquals(0, sync.processPendingUploads(orgId).getOrThrow())
        val ops = sync.observeQueue(orgId).first().associateBy { it.entityType }
        val sale = ops.getValue(SyncQueueEntityType.SALE)
        assertEquals(SyncQueueStatus.CONFLICT to "Insufficient stock for Salt (available 0)", sale.status to sale.lastError)
        assertEquals(SyncQueueStatus.REJECTED, ops.getValue(SyncQueueEntityType.CUSTOMER).status)
        assertEquals(0, sync.observeSyncStatus(orgId).first().pendingCount)

        // Once stock is there, retrying sends the sale again and it is accepted.
        master.stockIn(orgId, salt.id, branchId, 5.0, null).getOrThrow()
        sync.retryOperation(sale.operationId).getOrThrow()
        assertEquals(1, sync.processPendingUploads(orgId).getOrThrow())
        assertEquals(SyncQueueStatus.SYNCED, container.database.syncQueueDao().getOperationById(sale.operationId)!!.status)
        assertEquals(2.0, container.masterDataRepository.getInventory(orgId, branchId = branchId).getOrThrow().single().quantity, 0.0)

        // A sync whose download fails reports the failure.
        server.offline = true
        try { assertTrue(sync.syncNow(orgId).isFailure) } finally { server.offline = false }
    }
}
