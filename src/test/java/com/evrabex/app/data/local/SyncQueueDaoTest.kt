/*
 * Runs the sync-queue DAO against an in-memory BebshaDatabase under Robolectric. A single
 * operation is taken through its life: claimed from PENDING to PROCESSING, recovered once it
 * counts as stale, then marked synced. The test checks the DAO's returned row counts at each step.
 */
package com.evrabex.app.data.local

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.evrabex.app.data.local.entity.SyncQueueAction
import com.evrabex.app.data.local.entity.SyncQueueEntity
import com.evrabex.app.data.local.entity.SyncQueueEntityType
import com.evrabex.app.data.local.entity.SyncQueueStatus
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SyncQueueDaoTest {
    /**
     * Main-thread queries are allowed because runBlocking runs the DAO calls on the test thread;
     * JUnit builds a new instance for each test, so each test gets an empty database.
     */
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), BebshaDatabase::class.java)
        .allowMainThreadQueries().build()
    private val dao = db.syncQueueDao()

    /**
     * The client id and idempotency key are derived from the id, so "a" is later found by "c-a";
     * everything is in organization "org", the scope that the recovery and count queries take.
     */
    private fun op(id: String, updatedAt: Long = System.currentTimeMillis()) = SyncQueueEntity(
        operationId = id, organizationId = "org", entityType = SyncQueueEntityType.SALE, action = SyncQueueAction.CREATE,
        clientId = "c-$id", serverId = null, idempotencyKey = "k-$id", payloadJson = "{}", updatedAt = updatedAt
    )

    @Test
    fun claimingAnOperationSucceedsOnceAndStaleClaimsReturnToPending() = runBlocking {
        dao.insertOperation(op("a"))
        // The claim is compare-and-set: it returns the number of rows changed, so the second claim
        // returns 0 once the row is no longer PENDING, and only one worker can win.
        assertEquals(1, dao.transitionStatus("a", SyncQueueStatus.PENDING, SyncQueueStatus.PROCESSING))
        assertEquals(0, dao.transitionStatus("a", SyncQueueStatus.PENDING, SyncQueueStatus.PROCESSING))
        // With a threshold five minutes in the past, the freshly written row is newer than the
        // cutoff, so it is not stale and nothing is recovered.
        assertEquals(0, dao.recoverStaleProcessingOperations("org", staleThreshold = System.currentTimeMillis() - 300_000))
        // A threshold one millisecond in the future lies above any timestamp written so far, so
        // the PROCESSING row counts as stale and returns to PENDING.
        assertEquals(1, dao.recoverStaleProcessingOperations("org", staleThreshold = System.currentTimeMillis() + 1))
        assertEquals(SyncQueueStatus.PENDING, dao.getOperationByClientId("c-a")!!.status)
        dao.markSynced("a", "srv-1")
        assertEquals("srv-1", dao.getOperationById("a")!!.serverId)
        // After markSynced, which stored the server id checked above, the row no longer counts as
        // pending.
        assertEquals(0, dao.getPendingCount("org"))
    }
}
