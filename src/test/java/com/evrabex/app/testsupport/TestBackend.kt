package com.evrabex.app.testsupport

import backend.StandInServer
import device.FakeAndroidKeyStore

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
        return server
    }
}
