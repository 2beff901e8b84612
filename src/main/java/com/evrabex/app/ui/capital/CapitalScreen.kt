/*
 * Shows the capital, liabilities and profit, and fund-deposit history held in the view model's UI
 * state, plus a dialog for recording a new fund deposit. Data flows one way: uiState is collected
 * with lifecycle awareness and read for display, and each user action (refresh, opening the
 * dialog, field edits, save, dismiss, clearing the message) goes back as a view model method
 * reference. The dialog's visibility, field values, saving flag and validation error all live in
 * that same state, so the view model alone decides when the dialog opens or closes.
 */
package com.evrabex.app.ui.capital

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.evrabex.app.ui.components.ChoiceChips
import com.evrabex.app.ui.components.FormField
import com.evrabex.app.ui.components.ManageScaffold
import com.evrabex.app.ui.components.SectionCard
import com.evrabex.app.ui.theme.errorRed

@Composable
fun CapitalScreen(
    viewModel: CapitalViewModel,
    onNavigateBack: () -> Unit
) {
    // The State holder is kept next to the delegated value because CapitalBalanceRows,
    // CapitalProfitRows and CapitalEntryList take the State itself, not a snapshot of it.
    val state = viewModel.uiState.collectAsStateWithLifecycle()
    val uiState by state
    val message = uiState.message

    // The message is passed with consumeMessage as its consumed callback, so it can be cleared
    // from state once ManageScaffold has used it.
    ManageScaffold(
        title = "মূলধন, সম্পদ ও তহবিল",
        onNavigateBack = onNavigateBack,
        message = message,
        onMessageConsumed = viewModel::consumeMessage,
        actions = {
            IconButton(onClick = viewModel::showFundDialog) {
                // A null contentDescription gives the add-fund button no accessibility label.
                Icon(Icons.Default.Add, contentDescription = null)
            }
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The loading text and the error appear above the cards, not in place of them, so
            // earlier figures stay on screen while a refresh runs or after it fails.
            if (uiState.isLoading) Text("লোড হচ্ছে...", fontSize = 13.sp)
            uiState.errorMessage?.let {
                Text(it, color = errorRed, fontSize = 13.sp)
            }

            SectionCard(title = "সম্পদ") {
                CapitalBalanceRows(state)
            }
            SectionCard(title = "দায় ও লাভ") {
                CapitalProfitRows(state)
            }

            // Refresh only calls load again. Nothing here disables the button while isLoading is
            // true.
            Button(onClick = viewModel::load, modifier = Modifier.fillMaxWidth()) {
                Text("হালনাগাদ করুন")
            }

            SectionCard(title = "তহবিল জমার ইতিহাস") {
                CapitalEntryList(state)
            }
        }
    }

    // The dialog sits outside the scaffold content and is driven only by isFundDialogVisible in
    // state.
    if (uiState.isFundDialogVisible) {
        // Both buttons share the isSaving guard with the dismiss request, so while a save runs the
        // user can neither close the dialog nor call saveFund a second time.
        AlertDialog(
            // The dialog cannot be dismissed while a fund entry is being saved
            onDismissRequest = { if (!uiState.isSaving) viewModel.dismissFundDialog() },
            confirmButton = {
                TextButton(
                    onClick = viewModel::saveFund,
                    enabled = !uiState.isSaving
                ) {
                    Text(if (uiState.isSaving) "সেভ হচ্ছে…" else "জমা দিন")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = viewModel::dismissFundDialog,
                    enabled = !uiState.isSaving
                ) {
                    Text("বাতিল")
                }
            },
            title = { Text("তহবিল জমা") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The amount is kept as the raw text in state. numeric = true is handed to
                    // FormField, and validation failures come back through fundError, not through
                    // this field.
                    FormField(
                        uiState.fundAmount,
                        viewModel::onFundAmountChange,
                        "টাকার পরিমাণ *",
                        numeric = true
                    )
                    Text("কোথায় জমা হবে", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    // Each chip row lists every enum entry, labelled by its label property, and
                    // reports the chosen one to the view model.
                    ChoiceChips(FundMethod.entries, uiState.fundMethod, { it.label }, viewModel::onFundMethodChange)
                    Text("টাকা কোথা থেকে এসেছে", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    ChoiceChips(FundSource.entries, uiState.fundSource, { it.label }, viewModel::onFundSourceChange)
                    FormField(uiState.fundNote, viewModel::onFundNoteChange, "নোট (ঐচ্ছিক)")
                    // fundError is separate from the screen-level errorMessage, so deposit
                    // validation problems show only inside the dialog.
                    uiState.fundError?.let {
                        Text(it, color = errorRed, fontSize = 13.sp)
                    }
                }
            }
        )
    }
}
