package com.evrabex.app.data.repository

import com.evrabex.app.data.local.entity.SyncQueueStatus
import com.evrabex.app.testsupport.AppTest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MasterDataRepositoryTest : AppTest() {

    @Test
    fun categoriesProductsAndCustomersAreCreatedOnTheServerAndObservedFromRoom() = runBlocking {
        val (orgId, _) = newShop()
        val repo = container.masterDataRepository

        val category = repo.createCategory(orgId, "Drinks", "Cold drinks").getOrThrow()
        assertFalse(category.id.startsWith("cat_client_"))
        val product = repo.createProduct(orgId, "Cola", category.id, sellingPrice = 40.0,
            purchasePrice = 30.0, minStock = 3).getOrThrow()
        assertEquals("Drinks", product.categoryName)
        repo.updateProduct(orgId, product.id, "Cola 500ml", category.id, sellingPrice = 45.0).getOrThrow()
        val customer = repo.createCustomer(orgId, "Rahim", phone = "01700000001", creditLimit = 500.0).getOrThrow()
        assertTrue(customer.customerCode.isNotBlank())

        // The local drafts give way to the server copies (the renamed product has no SKU to match on).
        assertEquals(listOf("Drinks"), repo.observeCategories(orgId).first().map { it.name })
        assertEquals(listOf("Cola 500ml" to 45.0), repo.observeProducts(orgId).first().map { it.name to it.sellingPrice })
        assertEquals(listOf(customer.id), repo.observeCustomers(orgId, "017").first().map { it.id })

        // A refresh from another device's view: the server's lists land in Room.
        val db = container.database
        db.productDao().deleteProductsByOrg(orgId)
        repo.refreshAll(orgId).getOrThrow()
        assertEquals(listOf(product.id), repo.observeProducts(orgId, categoryId = category.id).first().map { it.id })
    }

    @Test
    fun rejectedAndOfflineWritesFollowTheQueueRules() = runBlocking {
        val (orgId, _) = newShop()
        val repo = container.masterDataRepository
        val queue = container.database.syncQueueDao()
        repo.createProduct(orgId, "Rice", sku = "RICE-1").getOrThrow()

        // A 4xx rejects: the draft is removed and its queued CREATE is marked REJECTED.
        val dup = repo.createProduct(orgId, "Rice again", sku = "RICE-1")
        assertTrue(dup.exceptionOrNull()!!.message!!.startsWith("Validation error (409)"))
        assertEquals(listOf("Rice"), repo.observeProducts(orgId).first().map { it.name })
        assertEquals(1, queue.observeCountByStatus(orgId, SyncQueueStatus.REJECTED).first())

        // Offline: the category is kept locally under a client id and queued.
        server.offline = true
        val draft = try { repo.createCategory(orgId, "Snacks", "").getOrThrow() } finally { server.offline = false }
        assertTrue(draft.id.startsWith("cat_client_"))
        // Offline with no inventory fetched yet, the stock is not known: no rows are made up.
        server.offline = true
        try { assertTrue(repo.getInventory(orgId).isFailure) } finally { server.offline = false }
        assertEquals(1, queue.getPendingCount(orgId))

        // The next sync uploads it and the server's copy replaces the draft.
        container.syncRepository.syncNow(orgId).getOrThrow()
        assertEquals(0, queue.getPendingCount(orgId))
        val cats = repo.observeCategories(orgId).first()
        assertEquals(listOf("Snacks"), cats.map { it.name })
        assertFalse(cats.single().id.startsWith("cat_client_"))
    }
}
