/*
 * Runs one update check through the app's update repository: an available update is put into the
 * given Compose state, while no update, a null result or a failure only shows a toast.
 */
package com.evrabex.app.ui.navigation

import android.content.Context
import com.evrabex.app.di.AppContainer
import com.evrabex.app.domain.model.AppUpdateInfo

suspend fun checkAppUpdate(
    context: Context,
    appContainer: AppContainer,
    updateInfo: androidx.compose.runtime.MutableState<AppUpdateInfo?>
) {
    // Shown before the suspending call, so the user gets feedback while the check runs.
    android.widget.Toast.makeText(context, "আপডেট চেক করা হচ্ছে...", android.widget.Toast.LENGTH_SHORT).show()
    val result = appContainer.appUpdateRepository.checkForUpdate()
    result.onSuccess { info ->
        if (info != null && info.isUpdateAvailable) {
            updateInfo.value = info
        } else {
            android.widget.Toast.makeText(context, "আপনি সর্বশেষ ভার্সন ব্যবহার করছেন (v1.1.0)", android.widget.Toast.LENGTH_LONG).show()
        }
    }
    result.onFailure {
        android.widget.Toast.makeText(context, "আপডেট তথ্য পাওয়া যায়নি। ইন্টারনেট সংযোগ চেক করুন।", android.widget.Toast.LENGTH_SHORT).show()
    }
}
