/*
 * Shows an AlertDialog for an AppUpdateInfo, with the version, optional release notes and a button
 * that hands the update to AppUpdateLauncher.launchUpdate. The single isForceUpdate flag controls
 * three separate things: the dismiss callback, the back and outside-tap properties, and whether a
 * dismiss button is built at all.
 */
package com.evrabex.app.ui.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.evrabex.app.domain.model.AppUpdateInfo

/**
 * Tells of an available update. A forced update can't be dismissed: it has no later button and
 * ignores back and outside taps.
 */
@Composable
fun AppUpdateDialog(
    update: AppUpdateInfo,
    onDismiss: () -> Unit,
) {
    // The context is read here during composition because the click lambda runs later, outside
    // composition, where LocalContext.current cannot be read.
    val context = LocalContext.current
    // The isForceUpdate check inside onDismissRequest is needed as well as DialogProperties,
    // because the properties only block back and outside taps, not every request that reaches this
    // callback.
    AlertDialog(
        onDismissRequest = { if (!update.isForceUpdate) onDismiss() },
        properties = DialogProperties(
            dismissOnBackPress = !update.isForceUpdate,
            dismissOnClickOutside = !update.isForceUpdate,
        ),
        title = { Text(update.title) },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 320.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The version name is shown exactly as the update reports it, after a fixed label.
                Text("সংস্করণ ${update.latestVersionName}", fontWeight = FontWeight.SemiBold)
                // Notes that are empty or only whitespace are skipped; longer notes scroll inside
                // the column, which is capped at 320dp, so they cannot push the buttons off
                // screen.
                if (update.releaseNotes.isNotBlank()) Text(update.releaseNotes)
            }
        },
        confirmButton = {
            Button(onClick = { AppUpdateLauncher.launchUpdate(context, update) }) {
                // The confirm button never calls onDismiss, so the dialog stays shown after the
                // launch unless the caller removes it.
                Text("আপডেট করুন")
            }
        },
        dismissButton = if (update.isForceUpdate) null else {
            { TextButton(onClick = onDismiss) { Text("পরে") } }
        },
    )
}
