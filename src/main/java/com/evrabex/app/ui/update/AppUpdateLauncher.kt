/*
 * Opens an app update by starting a view intent. When the update's source is "playstore", ignoring
 * case, it first tries the market URI for this app's own package, then the update's Play Store web
 * URL. Any other source opens the direct download link. Every launch is wrapped in a try, so a
 * device with no handler ends quietly and the caller gets no signal.
 */
package com.evrabex.app.ui.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.evrabex.app.domain.model.AppUpdateInfo

object AppUpdateLauncher {
    fun launchUpdate(context: Context, updateInfo: AppUpdateInfo) {
        // 1. If source is "playstore", try launching Play Store Intent
        if (updateInfo.source.equals("playstore", ignoreCase = true)) {
            val marketIntent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("market://details?id=${context.packageName}")
                // Starting an activity from a context that is not an Activity needs NEW_TASK, and
                // this method accepts any Context.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            try {
                context.startActivity(marketIntent)
                // Returning here keeps a successful market launch from also opening the download
                // link below.
                return
            } catch (e: Exception) {
                // Fallback to Play Store website in browser
                val webIntent = Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse(updateInfo.playStoreUrl)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                try {
                    context.startActivity(webIntent)
                } catch (ignored: Exception) {}
                // This returns even when the web fallback fails, so a "playstore" source never
                // reaches the download link.
                return
            }
        }

        // 2. Otherwise open the direct download link
        val browserIntent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse(updateInfo.downloadUrl)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        try {
            context.startActivity(browserIntent)
        } catch (ignored: Exception) {}
    }
}
