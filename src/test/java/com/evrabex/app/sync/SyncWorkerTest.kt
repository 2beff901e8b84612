/*
 * Checks that SyncWorker's immediate sync uploads a queued offline sale only once an organization
 * is active. runImmediateSync enqueues the one-off sync and picks its WorkInfo by the worker's
 * class-name tag. It then marks the work's constraints met through WorkManager's test driver and
 * polls until the work finishes. The test signs up an owner and stocks a product, queues a sale,
 * runs the sync with no active organization, then selects the organization and runs it again.
 * After each run it checks the pending count and the server's sales.
 */
package com.evrabex.app.sync

import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.evrabex.app.data.local.entity.SyncQueueAction
import com.evrabex.app.data.local.entity.SyncQueueEntityType
import com.evrabex.app.data.remote.dto.CreateSaleItemRequestDto
import com.evrabex.app.data.remote.dto.CreateSaleRequestDto
import com.evrabex.app.testsupport.AppTest
import com.evrabex.app.testsupport.signUpWithOrganization
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test
import java.math.BigDecimal
import java.util.UUID

class SyncWorkerTest : AppTest() {

    /** Runs the immediate sync through WorkManager's test driver (network met) and waits for its end. */
    private fun runImmediateSync(): WorkInfo.State {
        SyncWorker.triggerImmediateSync(app)
        val workManager = WorkManager.getInstance(app)
        // Skipping finished work and the periodic request (non-null periodicityInfo) leaves the
        // pending one-off run; first throws if there is none.
        val work = workManager.getWorkInfosByTag(SyncWorker::class.java.name).get()
            .first { !it.state.isFinished && it.periodicityInfo == null }
        // The test driver holds the work until its constraints are reported met; without this call
        // the state would stay unfinished until the deadline.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
        // Polls every 50 ms for up to ten seconds. On timeout the last, unfinished state is
        // returned, and the caller's assertEquals fails.
        val deadline = System.currentTimeMillis() + 10_000
        var state = work.state
        while (!state.isFinished && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            state = workManager.getWorkInfoById(work.id).get()!!.state
        }
        return state
    }

    @Test
    fun queuedSale_isUploadedOnlyOnceAnOrganizationIsActive() = runBlocking {
        val auth = container.authRepository
        val org = signUpWithOrganization("Sync Shop").second
        val branchId = container.salesRepository.getBranches(org.id).getOrThrow().first { it.isDefault }.id
        val tea = container.masterDataRepository.createProduct(org.id, "Tea", sellingPrice = 20.0, purchasePrice = 10.0).getOrThrow()
        // Five units in the default branch, so the queued sale of two has stock to draw from.
        container.masterDataRepository.stockIn(org.id, tea.id, branchId, 5.0, "opening").getOrThrow()

        // A sale queued offline, as SalesRepositoryImpl stores it.
        val key = UUID.randomUUID().toString()
        // Two teas at 20.0 each, paid 40.0 in full; the uploaded sale is later checked against
        // that total.
        val sale = CreateSaleRequestDto(
            branchId = branchId,
            items = listOf(CreateSaleItemRequestDto(tea.id, 2.0, 20.0)),
            paidAmount = 40.0,
            idempotencyKey = key,
        )
        container.syncRepository.enqueueOperation(
            org.id, SyncQueueEntityType.SALE, SyncQueueAction.CREATE, "sale_offline_$key", null, key,
            Json.encodeToString(CreateSaleRequestDto.serializer(), sale),
        ).getOrThrow()
        // A flow of the organization's queue size; each first() call below reads its current
        // value.
        val pending = container.syncRepository.observePendingCount(org.id)

        // No active organization (createOrganization selected it): the run succeeds without uploading.
        container.secureStorage.saveActiveOrganizationId(null)
        assertEquals(WorkInfo.State.SUCCEEDED, runImmediateSync())
        // The queue still holds the sale and the server has none, so the first run ended without
        // processing it.
        assertEquals(1, pending.first())
        assertEquals(0, container.salesRepository.getSales(org.id).getOrThrow().size)

        auth.selectOrganization(org)
        assertEquals(WorkInfo.State.SUCCEEDED, runImmediateSync())
        assertEquals(0, pending.first())
        val uploaded = container.salesRepository.getSales(org.id).getOrThrow().single()
        // compareTo ignores scale, so a total of 40.00 still equals BigDecimal("40").
        assertEquals(0, BigDecimal("40").compareTo(uploaded.totalAmount))
    }
}
