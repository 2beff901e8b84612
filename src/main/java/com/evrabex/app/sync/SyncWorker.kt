package com.evrabex.app.sync

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.evrabex.app.BebshaApplication
import java.util.concurrent.TimeUnit

/**
 * Background worker that uploads the pending sync queue and pulls incremental changes
 * for the active organization.
 */
class SyncWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val container = (applicationContext as BebshaApplication).appContainer
        // Nothing to sync until an organization is active.
        val orgId = container.secureStorage.getActiveOrganizationId() ?: return Result.success()
        return container.syncRepository.syncNow(orgId).fold(
            onSuccess = { Result.success() },
            onFailure = { e ->
                Log.w(TAG, "Sync failed, will retry", e)
                Result.retry()
            }
        )
    }

    companion object {
        private const val TAG = "SyncWorker"
        private const val PERIODIC_WORK_NAME = "bebsha_periodic_sync"
        private const val IMMEDIATE_WORK_NAME = "bebsha_immediate_sync"

        private val networkConstraints: Constraints
            get() = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

        /** Schedules the periodic sync once; an already scheduled run is kept. */
        fun schedulePeriodicSync(context: Context) {
            val request = PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES)
                .setConstraints(networkConstraints)
                .build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC_WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )
        }

        /** Runs one sync as soon as a network is available, replacing a queued one. */
        fun triggerImmediateSync(context: Context) {
            val request = OneTimeWorkRequestBuilder<SyncWorker>()
                .setConstraints(networkConstraints)
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(
                IMMEDIATE_WORK_NAME,
                ExistingWorkPolicy.REPLACE,
                request
            )
        }
    }
}
