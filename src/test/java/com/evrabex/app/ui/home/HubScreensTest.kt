/*
 * Launches the whole app on a signed-up account and drives the hub screens opened from Home:
 * switching between two organizations, renaming the active one, filtering and reading
 * notifications, and uploading the sync queue. Each test seeds its state before launch, either
 * through the container's repositories or in the fake server's db under its lock. It then checks
 * the outcome both on screen and in that stored state.
 */
package com.evrabex.app.ui.home

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import backend.notify
import com.evrabex.app.data.local.entity.SyncQueueAction
import com.evrabex.app.data.local.entity.SyncQueueEntityType
import com.evrabex.app.ui.AppUiTest
import com.evrabex.app.testsupport.signUpWithOrganization
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Screens Home opens for the account and the app: organizations, notifications, sync (J6, J7, J10, J11). */
class HubScreensTest : AppUiTest() {

    /**
     * Home counts as reached once the active organization's name is displayed.
     */
    private fun launchAtHome(orgName: String) {
        launchApp()
        waitForText(orgName)
    }

    @Test
    fun organizationSelectListsTheUsersOrganizationsAndSwitchesHome() {
        signUpWithOrganization("Shop A")
        runBlocking { container.authRepository.createOrganization("Shop B").getOrThrow() }
        // Shop B was created last, so the test expects Home to open on it.
        launchAtHome("Shop B")
        click("Shop B")   // Home's title opens organization select
        waitForText("প্রতিষ্ঠান নির্বাচন করুন")
        click("Shop A")
        waitForText("লগআউট")
        rule.onNodeWithText("Shop A").assertExists()
        // The switch must also show in the repository's active organization state, not only in the
        // title.
        assertEquals("Shop A", container.authRepository.activeOrganizationState.value?.name)
    }

    @Test
    fun organizationSettingsRenamesTheActiveOrganization() {
        val orgId = signUpWithOrganization("Old Name").second.id
        launchAtHome("Old Name")
        openFromHomeMenu("প্রতিষ্ঠানের সেটিংস")
        // A single space makes the name effectively blank.
        type("প্রতিষ্ঠানের নাম", " ", replace = true)
        rule.onNodeWithText("সংরক্ষণ করুন").assertIsNotEnabled()   // a blank name is no change
        type("প্রতিষ্ঠানের নাম", "New Name", replace = true)
        click("সংরক্ষণ করুন")
        waitForText("প্রতিষ্ঠানের নাম সংরক্ষণ হয়েছে")
        assertEquals("New Name", container.secureStorage.getActiveOrganizationName())
        // The rename must reach both local secure storage and the server.
        assertEquals("New Name", runBlocking { container.operationsRepository.getOrganization(orgId).getOrThrow().name })
        // Back on Home, the title shows the new name.
        click("Back")
        // Waits until the settings screen's save button is gone before looking for the new title.
        waitFor { rule.onAllNodesWithText("সংরক্ষণ করুন").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("New Name").assertExists()
    }

    @Test
    fun notificationsFilterUnreadMarkOneAndMarkAllRead() {
        val orgId = signUpWithOrganization("Note Shop").second.id
        // Seeding and the later read hold the db's lock, so they do not interleave with other code
        // holding it.
        synchronized(server.db) {
            val store = server.db.orgs.getValue(orgId)
            server.db.notify(store, "PAYMENT_RECEIVED", "Payment A", "Received 100")
            server.db.notify(store, "LOW_STOCK", "Low stock B", "Rice is low")
        }
        launchAtHome("Note Shop")
        click("নোটিফিকেশন")
        waitForText("Payment A")
        click("অপঠিত (2)")
        // The unread filter should hide the welcome notification, leaving only the two seeded
        // ones.
        waitFor { rule.onAllNodesWithText("স্বাগতম EvraBex-এ!").fetchSemanticsNodes().isEmpty() }
        // Opening one notification marks it read, so the unread count drops from 2 to 1.
        click("Payment A")
        waitForText("অপঠিত (1)")
        click("সব পড়া হয়েছে")
        waitForText("অপঠিত (0)")
        synchronized(server.db) { assertTrue(server.db.notifications.filter { it.organizationId == orgId }.all { it.isRead }) }
    }

    @Test
    fun syncUploadsTheQueueAndOffersRetryForARejectedItem() {
        val orgId = signUpWithOrganization("Sync Shop").second.id
        runBlocking {
            val sync = container.syncRepository
            sync.enqueueOperation(orgId, SyncQueueEntityType.CATEGORY, SyncQueueAction.CREATE, "c-1", "", "k-1", """{"name":"Synced Cat"}""").getOrThrow()
            // This UPDATE targets a server id that has no category, so it is expected to be
            // rejected while the CREATE goes through.
            sync.enqueueOperation(orgId, SyncQueueEntityType.CATEGORY, SyncQueueAction.UPDATE, "c-2", "no-such-id", "k-2", """{"name":"X"}""").getOrThrow()
        }
        launchAtHome("Sync Shop")
        click("সিঙ্ক")
        waitForText("অপেক্ষমাণ: 2")
        click("এখনই সিঙ্ক করুন")
        // The run reports success even though one item is rejected; that item then shows its retry
        // action.
        waitForText("Sync completed successfully")
        synchronized(server.db) { assertTrue(server.db.orgs.getValue(orgId).categories.any { it.name == "Synced Cat" }) }
        // The update of a category the server does not have comes back rejected, with its retry.
        waitForText("আবার চেষ্টা")
    }
}
