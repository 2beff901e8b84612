package com.evrabex.app.testsupport

import androidx.test.core.app.ApplicationProvider
import com.evrabex.app.BebshaApplication
import com.evrabex.app.data.local.BebshaDatabase
import com.evrabex.app.di.AppContainer
import org.junit.After
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Test-only base: starts the backend stand-in before the app is created, and after each test
 * brings it back online and drops the Room singleton, so every test starts from a fresh app.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: BebshaApplication get() = ApplicationProvider.getApplicationContext()
    val container: AppContainer get() = app.appContainer
    val server get() = TestBackend.server

    @After
    fun resetDatabaseSingleton() {
        server.offline = false
        // left open: a previous test's Room collectors may still be winding down on it
        BebshaDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startBackend() {
            TestBackend.start()
        }
    }
}
