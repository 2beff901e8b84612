/*
 * Lays out a ledger statement as one LazyColumn in a fixed order: the account dropdown, the
 * balance card when there is a balance, the date filter, and a progress bar during loads. These
 * are followed by a count of loaded versus total lines, the empty note, the statement lines and a
 * load-more button. Everything shown is read from LedgerStatementUiState. User actions only call
 * the view model: selectAccount, the two date setters, applyDateFilter and loadMore.
 */
package com.evrabex.app.ui.ledger

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evrabex.app.ui.components.FormDropdown
import com.evrabex.app.ui.components.FormField
import com.evrabex.app.ui.components.LabelValueRow
import com.evrabex.app.ui.components.ListCard
import com.evrabex.app.ui.components.SectionCard
import com.evrabex.app.ui.components.formatIsoDate
import com.evrabex.app.ui.components.formatTaka

/**
 * Account picker, the account's balance, the yyyy-mm-dd date filter and the statement lines with
 * their running balance; more lines load on request while some are left.
 */
@Composable
fun LedgerStatementContent(state: LedgerStatementUiState, viewModel: LedgerStatementViewModel) {
    // The dropdown works with strings, so this one function builds both the options and the
    // selected label, which must match exactly; e.g. code 1010 and name Cash give "1010  Cash".
    val accountLabel = { code: String, name: String -> "$code  $name" }
    LazyColumn(
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            FormDropdown(
                label = "হিসাব",
                options = state.accounts.map { accountLabel(it.code, it.name) },
                selected = state.selectedAccount?.let { accountLabel(it.code, it.name) },
                onSelected = { label ->
                    state.accounts.firstOrNull { accountLabel(it.code, it.name) == label }?.let { viewModel.selectAccount(it.id) }
                },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // The balance card is added only once a balance exists.
        state.balance?.let { balance ->
            item {
                SectionCard(title = "ব্যালেন্স") {
                    LabelValueRow("মোট ডেবিট", formatTaka(balance.totalDebit))
                    LabelValueRow("মোট ক্রেডিট", formatTaka(balance.totalCredit))
                    LabelValueRow("ব্যালেন্স", formatTaka(balance.balance), bold = true)
                }
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Dates are free text in the shown format; nothing here parses or checks them.
                    FormField(state.dateFrom, viewModel::onDateFromChange, "শুরু (yyyy-mm-dd)", modifier = Modifier.weight(1f))
                    FormField(state.dateTo, viewModel::onDateToChange, "শেষ (yyyy-mm-dd)", modifier = Modifier.weight(1f))
                }
                Button(onClick = viewModel::applyDateFilter, modifier = Modifier.fillMaxWidth()) {
                    Text("ফিল্টার করুন")
                }
            }
        }
        // The bar shows during any statement load, including load more.
        if (state.isLoadingStatement) {
            item { LinearProgressIndicator(modifier = Modifier.fillMaxWidth()) }
        }
        item {
            // The count compares loaded lines with the total, e.g. 50 / 120 when 50 of 120 lines
            // are loaded.
            Text("লেনদেন: ${state.lines.size} / ${state.totalLines}", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The empty note is held back while loading, so a load in flight does not claim there are
        // no lines.
        if (state.lines.isEmpty() && !state.isLoadingStatement) {
            item { Text("কোনো লেনদেন নেই", fontSize = 13.sp) }
        }
        // Keys are line ids and must be unique within the list.
        items(state.lines, key = { it.id }) { line ->
            ListCard(modifier = Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        listOfNotNull(line.entryNumber, formatIsoDate(line.date)).joinToString(" • "),
                        modifier = Modifier.weight(1f),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    line.status?.let { Text(it, fontSize = 11.sp) }
                }
                line.description?.let { Text(it, fontSize = 13.sp) }
                line.sourceType?.let { Text(it, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                Row(modifier = Modifier.fillMaxWidth().padding(top = 4.dp)) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("ডেবিট ${formatTaka(line.debit)}", fontSize = 12.sp)
                        Text("ক্রেডিট ${formatTaka(line.credit)}", fontSize = 12.sp)
                    }
                    // The running balance is shown as supplied for each line; nothing is summed
                    // here.
                    Text("ব্যালেন্স ${formatTaka(line.runningBalance)}", fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        // The button exists only while hasMore is set and is disabled during a load, so a second
        // tap cannot request another page while one is loading.
        if (state.hasMore) {
            item {
                OutlinedButton(
                    onClick = viewModel::loadMore,
                    enabled = !state.isLoadingStatement,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("আরও দেখুন") }
            }
        }
    }
}
