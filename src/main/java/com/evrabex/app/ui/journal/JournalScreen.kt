/*
 * Shows journal entries from JournalViewModel's lifecycle-aware state and drives a two-step
 * reversal. Both refresh and retry call loadEntries, and ScreenStateBox chooses between the
 * loading, error, empty and list content. Each card asks the view model through isReversible
 * whether its entry may be reversed. A card's reverse button calls requestReverse, which shows up
 * as reverseTarget. While that is non-null, a confirmation dialog sits over the scaffold until
 * confirmReverse or dismissReverse is called. isReversing is passed to the dialog as its busy
 * flag.
 */
package com.evrabex.app.ui.journal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.evrabex.app.domain.model.JournalEntry
import com.evrabex.app.ui.components.ConfirmActionDialog
import com.evrabex.app.ui.components.ListCard
import com.evrabex.app.ui.components.ManageScaffold
import com.evrabex.app.ui.components.ScreenStateBox
import com.evrabex.app.ui.components.StatusPill
import com.evrabex.app.ui.components.formatIsoDate
import com.evrabex.app.ui.components.formatTaka

/** Journal entries with their lines; a POSTED entry can be reversed with a reason. */
@Composable
fun JournalScreen(
    viewModel: JournalViewModel,
    onBack: () -> Unit,
) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so the
    // screen stops reading updates while it is in the background.
    val state by viewModel.uiState.collectAsStateWithLifecycle()

    ManageScaffold(
        title = "জার্নাল এন্ট্রি",
        onNavigateBack = onBack,
        message = state.message,
        onMessageConsumed = viewModel::consumeMessage,
        actions = {
            IconButton(onClick = viewModel::loadEntries) {
                Icon(Icons.Default.Refresh, contentDescription = "রিফ্রেশ")
            }
        },
    ) { padding ->
        ScreenStateBox(
            isLoading = state.isLoading,
            errorMessage = state.errorMessage,
            isEmpty = state.entries.isEmpty(),
            emptyMessage = "কোনো জার্নাল এন্ট্রি নেই",
            contentPadding = padding,
            onRetry = viewModel::loadEntries,
        ) {
            LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Entries are keyed by id, so rows keep their identity when the list is reloaded
                // or reordered; duplicate ids would make LazyColumn throw.
                items(state.entries, key = { it.id }) { entry ->
                    JournalEntryCard(
                        entry = entry,
                        canReverse = viewModel.isReversible(entry),
                        onReverse = { viewModel.requestReverse(entry) },
                    )
                }
            }
        }
    }

    // state is a delegated property, so state.reverseTarget cannot be smart-cast; copying it into
    // a local lets target.entryNumber be read without !!.
    val target = state.reverseTarget
    if (target != null) {
        // The dialog is composed after the scaffold, outside its content lambda, so it appears
        // whatever ScreenStateBox is currently showing.
        ConfirmActionDialog(
            title = "এন্ট্রি রিভার্স",
            message = "${target.entryNumber} রিভার্স করলে উল্টো একটি এন্ট্রি পোস্ট হবে।",
            confirmLabel = "রিভার্স",
            onConfirm = viewModel::confirmReverse,
            onDismiss = viewModel::dismissReverse,
            isBusy = state.isReversing,
            reasonLabel = "কারণ",
        )
    }
}

/** One entry: number, date, status, description, its debit/credit lines and the reverse action. */
@Composable
private fun JournalEntryCard(entry: JournalEntry, canReverse: Boolean, onReverse: () -> Unit) {
    ListCard(modifier = Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(entry.entryNumber, modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
            StatusPill(entry.status)
        }
        Text(formatIsoDate(entry.date), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // A null description composes nothing, so no blank line is left in the card.
        entry.description?.let { Text(it, fontSize = 13.sp) }
        HorizontalDivider(modifier = Modifier.padding(vertical = 6.dp))
        entry.lines.forEach { line ->
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
                // The code is dropped when null and the name falls back to the account id; e.g.
                // code 1010 with a null name gives "1010" and the id, separated by two spaces.
                Text(
                    listOfNotNull(line.accountCode, line.accountName ?: line.accountId).joinToString("  "),
                    modifier = Modifier.weight(1f),
                    fontSize = 12.sp,
                )
                // Only one side is shown per line: the debit when it is non-zero, otherwise the
                // credit; a line with both zero shows a credit of zero.
                Text(
                    if (line.debit.signum() != 0) "ডেবিট ${formatTaka(line.debit)}" else "ক্রেডিট ${formatTaka(line.credit)}",
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
        // The reverse button appears only for entries the view model reported as reversible, and
        // it is aligned to the card's end.
        if (canReverse) {
            TextButton(onClick = onReverse, modifier = Modifier.align(Alignment.End)) { Text("রিভার্স") }
        }
    }
}
