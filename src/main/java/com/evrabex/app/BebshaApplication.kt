package com.evrabex.app

import android.app.Application
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log

import com.evrabex.app.di.AppContainer
import com.evrabex.app.sync.SyncWorker

/**
 * Application entry point: builds the AppContainer, schedules periodic sync
 * and registers a network listener that triggers sync when connectivity returns.
 */
class BebshaApplication : Application() {

    // Application-wide dependency container
    lateinit var appContainer: AppContainer
        /**
         * Only this class assigns the container; reading it before onCreate throws
         * UninitializedPropertyAccessException.
         */
        private set

    override fun onCreate() {
        super.onCreate()
        // 1. Initialize App Dependency Container
        appContainer = AppContainer(this)

        // 2. Schedule Automatic Background Synchronization worker
        SyncWorker.schedulePeriodicSync(this)

        // 3. Register Network Connectivity Callback listener
        registerNetworkSyncListener()
    }

    /**
     * Registers a callback that triggers an immediate sync whenever a network becomes available.
     */
    private fun registerNetworkSyncListener() {
        // Registration can throw, for example without the network-state permission; the failure is
        // only logged and periodic sync still runs.
        try {
            val cm = getSystemService(ConnectivityManager::class.java) ?: return
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()

            // onAvailable also fires at registration for an already-connected network, and once
            // for each network that comes up, so immediate syncs can repeat.
            cm.registerNetworkCallback(request, object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    super.onAvailable(network)
                    // Trigger an immediate sync run
                    SyncWorker.triggerImmediateSync(applicationContext)
                }
            })
        } catch (e: Exception) {
            Log.e("BebshaApp", "Failed to register network sync callback", e)
        }
    }
}
