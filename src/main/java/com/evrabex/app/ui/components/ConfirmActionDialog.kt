/*
 * Shows a confirmation dialog with an optional reason field and hands the typed reason to the
 * caller. The reason is held in rememberSaveable state, so it survives recreation while the dialog
 * stays in composition. While isBusy is true, the buttons, the field and dismissal from outside
 * are all locked while the caller's action runs.
 */
package com.evrabex.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A confirmation dialog. With a reasonLabel it also shows a reason field, whose text is passed to
 * onConfirm (an empty string without one). Both buttons are disabled while isBusy.
 */
@Composable
fun ConfirmActionDialog(
    title: String,
    message: String,
    confirmLabel: String,
    onConfirm: (reason: String) -> Unit,
    onDismiss: () -> Unit,
    isBusy: Boolean = false,
    reasonLabel: String? = null,
) {
    // Starts empty, so without a reasonLabel onConfirm always gets an empty string; the text is
    // reset only when the dialog leaves composition and is shown again.
    var reason by rememberSaveable { mutableStateOf("") }
    // Back presses and taps outside are ignored while busy, matching the disabled buttons.
    AlertDialog(
        onDismissRequest = { if (!isBusy) onDismiss() },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(message)
                if (reasonLabel != null) {
                    // Disabled while busy so the reason cannot change after confirm has been
                    // pressed.
                    OutlinedTextField(
                        value = reason,
                        onValueChange = { reason = it },
                        label = { Text(reasonLabel) },
                        enabled = !isBusy,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(reason) }, enabled = !isBusy) {
                // While busy the spinner replaces the label; onConfirm gets the reason untrimmed,
                // so an empty field passes "".
                if (isBusy) CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                else Text(confirmLabel)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isBusy) { Text("বাতিল") }
        },
    )
}
