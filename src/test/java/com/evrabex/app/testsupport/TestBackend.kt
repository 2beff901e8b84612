package com.evrabex.app.testsupport

import android.content.Context
import backend.StandInServer
import device.FakeAndroidKeyStore
import signin.GoogleSignInStandIn

/**
 * Test-only: one backend stand-in per Robolectric sandbox on a free loopback port; the app reaches
 * it through the base-URL setting (system property evrabex.baseUrl) that AppContainer reads, set
 * again before each test class, since test classes in another sandbox have their own stand-in.
 */
object TestBackend {
    val server: StandInServer by lazy {
        StandInServer(port = 0).also { it.start() }
    }

    fun start(): StandInServer {
        FakeAndroidKeyStore.install()
        System.setProperty("evrabex.baseUrl", server.baseUrl)
        System.setProperty("evrabex.googleWebClientId", "stand-in-web-client")
        return server
    }

    /** The sign-in stand-in, for each app: Robolectric gives every test a new package manager. */
    fun installSignIn(app: Context) = GoogleSignInStandIn.install(app)
}
