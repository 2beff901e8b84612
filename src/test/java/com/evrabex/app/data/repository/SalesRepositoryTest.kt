/*
 * Exercises the sales repository from stock to receipt: branches, stock in and adjustment, a cash
 * sale with its low-stock notification, and the app update check. It also covers an offline sale
 * that waits in the sync queue until syncNow uploads it. The offline steps set server.offline
 * inside try/finally, so a failing assertion never leaves the test server offline. Sale totals are
 * compared with compareTo, which ignores BigDecimal scale. Ids and statuses are read back through
 * the repositories, and once through the raw API.
 */
package com.evrabex.app.data.repository

import com.evrabex.app.data.local.entity.SyncQueueEntityType
import com.evrabex.app.data.local.entity.SyncQueueStatus
import com.evrabex.app.domain.model.CartItem
import com.evrabex.app.domain.model.NotificationType
import com.evrabex.app.domain.model.PaymentOption
import com.evrabex.app.domain.model.PosCart
import com.evrabex.app.testsupport.AppTest
import java.math.BigDecimal
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SalesRepositoryTest : AppTest() {

    @Test
    fun stockedProductIsSoldAndTheSaleIsListedWithLowStockNotified() = runBlocking {
        val (orgId, _) = newShop()
        val master = container.masterDataRepository
        val sales = container.salesRepository
        val branch = sales.getBranches(orgId).getOrThrow().single { it.isDefault }
        // The branch code is given in lower case. Only the set of ids is checked, so the list
        // order is not relied on.
        val second = sales.createBranch(orgId, "Uttara", "utt").getOrThrow()
        assertEquals(setOf(branch.id, second.id), sales.getBranches(orgId).getOrThrow().map { it.id }.toSet())

        val product = master.createProduct(orgId, "Soap", sku = "SOAP-1", sellingPrice = 50.0, purchasePrice = 35.0,
            minStock = 5).getOrThrow()
        master.stockIn(orgId, product.id, branch.id, 10.0, "opening").getOrThrow()
        // 10 stocked in and 2 written off leave 8.
        master.adjustInventory(orgId, product.id, branch.id, -2.0, "damaged").getOrThrow()
        assertEquals(8.0, master.getInventory(orgId, branchId = branch.id).getOrThrow().single().quantity, 0.0)
        // Sorting and then reversing makes the check independent of the order in which the
        // movements come back.
        assertEquals(listOf("STOCK_IN", "ADJUSTMENT"),
            master.getInventoryMovements(orgId, productId = product.id).getOrThrow().map { it.movementType }.sorted().reversed())
        // 8 in stock against a minimum of 5 raises no low-stock alert.
        val notifications = container.notificationRepository
        assertTrue(notifications.refreshNotifications(orgId).getOrThrow().none { it.type == NotificationType.LOW_STOCK })

        val cart = PosCart(items = listOf(CartItem(product, 4, BigDecimal("50.00"))), paymentOption = PaymentOption.CASH)
        // 4 at 50 is 200.00 and brings the 8 down to 4, below the minimum of 5.
        val sale = sales.submitSale(orgId, branch.id, cart, UUID.randomUUID().toString()).getOrThrow()
        assertEquals(0, BigDecimal("200.00").compareTo(sale.totalAmount))
        assertEquals(4.0, master.getInventory(orgId, branchId = branch.id).getOrThrow().single().quantity, 0.0)
        assertEquals(listOf(sale.id), sales.getSales(orgId, branchId = branch.id).getOrThrow().map { it.id })
        // The sale is listed only under the branch it was made in.
        assertEquals(emptyList<String>(), sales.getSales(orgId, branchId = second.id).getOrThrow().map { it.id })
        assertEquals("Soap", sales.getSaleDetails(orgId, sale.id).getOrThrow()!!.items.single().productName)

        // Stock fell below the minimum: the server's notification reaches the list; marking it read
        // is kept by the server.
        val lowStock = notifications.refreshNotifications(orgId).getOrThrow().first { it.type == NotificationType.LOW_STOCK && !it.isRead }
        notifications.markAsRead(lowStock.id).getOrThrow()
        assertTrue(notifications.refreshNotifications(orgId).getOrThrow().first { it.id == lowStock.id }.isRead)
        // After everything is marked read, the unread count is 0.
        notifications.markAllAsRead().getOrThrow()
        assertEquals(0, notifications.getUnreadCount())
    }

    @Test
    fun anOfflineSaleIsQueuedShownFromTheQueueAndUploadedBySync() = runBlocking {
        val (orgId, _) = newShop()
        val branch = container.salesRepository.getBranches(orgId).getOrThrow().first()
        val product = container.masterDataRepository.createProduct(orgId, "Tea", sellingPrice = 20.0).getOrThrow()
        container.masterDataRepository.stockIn(orgId, product.id, branch.id, 5.0, "").getOrThrow()
        // Two teas at 20 carry two further line amounts, and the rebuilt receipt shows 39.00
        // rather than 40.
        val cart = PosCart(items = listOf(CartItem(product, 2, BigDecimal("20.00"), BigDecimal("5.00"), BigDecimal("10"))))

        server.offline = true
        val offline = try {
            container.salesRepository.submitSale(orgId, branch.id, cart, UUID.randomUUID().toString()).getOrThrow()
        } finally { server.offline = false }
        // Without the server, the sale comes back under a local id and sits PENDING in the queue.
        assertTrue(offline.id.startsWith("sale_offline_"))
        val queued = container.syncRepository.observeQueue(orgId).first().single { it.entityType == SyncQueueEntityType.SALE }
        assertEquals(SyncQueueStatus.PENDING, queued.status)
        // A fresh repository (the in-memory copy gone) rebuilds the receipt from the queue.
        val rebuilt = SalesRepositoryImpl(container.salesApiService, container.database.syncQueueDao())
            .getSaleDetails(orgId, offline.id).getOrThrow()!!
        // A compareTo result of 0 means the rebuilt total equals 39.00 whatever its scale.
        assertEquals("OFFLINE_PENDING" to 0, rebuilt.status to BigDecimal("39.00").compareTo(rebuilt.totalAmount))

        // Sync uploads the queued sale and records the server's id on the queue row. The raw API
        // and the repository then list only that id, with nothing pending and no error left.
        container.syncRepository.syncNow(orgId).getOrThrow()
        val synced = container.syncRepository.observeQueue(orgId).first().single { it.entityType == SyncQueueEntityType.SALE }
        assertEquals(SyncQueueStatus.SYNCED, synced.status)
        assertNotNull(synced.serverId)
        assertEquals(listOf(synced.serverId), container.salesApiService.getSales(orgId).body()!!.data.map { it.id })
        assertEquals(listOf(synced.serverId), container.salesRepository.getSales(orgId).getOrThrow().map { it.id })
        assertEquals(0, container.syncRepository.observeSyncStatus(orgId).first().pendingCount)
        assertNull(container.syncRepository.observeSyncStatus(orgId).first().lastError)
    }

    @Test
    fun updateCheckReportsTheServersLatestBuild() = runBlocking {
        // While the server reports its default build, no update is offered.
        assertNull(container.appUpdateRepository.checkForUpdate().getOrThrow())
        server.latestVersionCode = 9
        server.latestVersionName = "1.2.0"
        try {
            val info = container.appUpdateRepository.checkForUpdate().getOrThrow()!!
            assertEquals(9 to "1.2.0", info.latestVersionCode to info.latestVersionName)
            assertFalse(info.isForceUpdate)
        } finally {
            // The defaults are put back so later tests see no update.
            server.latestVersionCode = 8
            server.latestVersionName = "1.1.0"
        }
    }
}
