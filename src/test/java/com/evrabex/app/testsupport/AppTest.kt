package com.evrabex.app.testsupport

import androidx.test.core.app.ApplicationProvider
import com.evrabex.app.BebshaApplication
import com.evrabex.app.data.local.BebshaDatabase
import com.evrabex.app.di.AppContainer
import com.evrabex.app.domain.model.Organization
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

const val TEST_PASSWORD = "Secret123!"

fun uniqueEmail(): String = "u-${UUID.randomUUID().toString().take(12)}@shop.test"

/** A fresh owner signed in through the app's AuthRepository, with a new organization, which creating makes the active one: (email, organization). */
fun AppTest.signUpWithOrganization(orgName: String = "Test Shop"): Pair<String, Organization> = runBlocking {
    val auth = container.authRepository
    val email = uniqueEmail()
    val reg = auth.register("Owner", email, TEST_PASSWORD).getOrThrow()
    auth.verifyEmailOtp(reg.userId, server.otpFor(email)!!).getOrThrow()
    auth.login(email, TEST_PASSWORD).getOrThrow()
    email to auth.createOrganization(orgName).getOrThrow()
}

/**
 * Test-only base: starts the backend stand-in before the app is created, and after each test
 * brings it back online and drops the Room singleton, so every test starts from a fresh app.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: BebshaApplication get() = ApplicationProvider.getApplicationContext()
    val container: AppContainer get() = app.appContainer
    val server get() = TestBackend.server

    @Before
    fun installSignIn() = TestBackend.installSignIn(app)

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
