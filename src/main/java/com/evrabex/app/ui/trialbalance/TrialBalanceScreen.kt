/*
 * Renders a trial balance report screen in Jetpack Compose, driven by a TrialBalanceViewModel.
 * TrialBalanceScreen reads the view model's uiState and picks one of three bodies: the report with
 * its summary card and account list, a spinner, or an empty message. The refresh button and the
 * branch menu call back into the view model, which then emits new state. TrialBalanceRowCard draws
 * one account's name, code, type and its debit and credit balances. The screen itself keeps only
 * one piece of state, whether the branch dropdown is open.
 */
package com.evrabex.app.ui.trialbalance

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.evrabex.app.domain.model.TrialBalanceRow
import com.evrabex.app.ui.components.EmptyStateView
import com.evrabex.app.ui.components.ErrorBanner
import java.math.BigDecimal

/**
 * The back arrow only calls onNavigateBack, so navigation is up to the caller. The refresh action
 * calls loadTrialBalance again without clearing what is already on screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TrialBalanceScreen(
    viewModel: TrialBalanceViewModel,
    onNavigateBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The flow is collected only while the lifecycle is at least STARTED. Values emitted while the
    // screen is in the background are picked up when it returns.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // The dropdown's open flag lives in remember, not in the view model. It resets to closed
    // whenever this composable leaves composition.
    var branchExpanded by remember { mutableStateOf(false) }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = { Text("Trial Balance") },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    IconButton(
                        onClick = { viewModel.loadTrialBalance() }
                    ) {
                        Icon(Icons.Default.Refresh, contentDescription = "Refresh Report")
                    }
                }
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(horizontal = 16.dp)
        ) {
            // The banner sits above every body branch, so an error can show next to an older
            // report, a spinner or the empty message.
            state.errorMessage?.let {
                ErrorBanner(
                    message = it,
                    modifier = Modifier.padding(bottom = 8.dp)
                )
            }

            // onExpandedChange toggles the flag. The menu also gets a setter so it can close
            // itself, and both write the same variable.
            ExposedDropdownMenuBox(
                expanded = branchExpanded,
                onExpandedChange = { branchExpanded = !branchExpanded }
            ) {
                // The menu receives the whole state. A chosen branch id goes straight to
                // viewModel.onBranchSelected, which is expected to reload the report for that
                // branch.
                TrialBalanceBranchMenu(
                    state = state,
                    branchExpanded = branchExpanded,
                    onBranchExpandedChange = { branchExpanded = it },
                    onBranchSelected = { branchId -> viewModel.onBranchSelected(branchId) }
                )
            }

            // The report is copied into a local val so the null check smart-casts it. A property
            // read through state could not be smart-cast.
            val report = state.report
            if (report != null) {
                // The balance flag only picks the card colour: primaryContainer when the report
                // balances, errorContainer when it does not.
                val isBalanced = report.isBalanced
                
                // Summary balance indicator in a card
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 12.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = if (isBalanced) {
                            MaterialTheme.colorScheme.primaryContainer
                        } else {
                            MaterialTheme.colorScheme.errorContainer
                        }
                    )
                ) {
                    // The summary is drawn inside the card, so its text sits on the balanced or
                    // unbalanced colour.
                    TrialBalanceReportSummary(report = report)
                }

                // The empty message appears only once loading has finished. While a reload is
                // running with no rows, an empty LazyColumn is shown, so the message does not
                // flash during refresh.
                if (report.rows.isEmpty() && !state.isLoading) {
                    EmptyStateView(
                        message = "No accounts with posted transactions in the ledger."
                    )
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(bottom = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Keying by accountId keeps each row's identity across reloads. Two rows
                        // with the same accountId would break LazyColumn, because its keys must be
                        // unique.
                        items(report.rows, key = { it.accountId }) { row ->
                            TrialBalanceRowCard(row = row)
                        }
                    }
                }
            } else if (state.isLoading) {
                // The spinner appears only before any report exists. During a reload with a report
                // present, the report stays visible instead.
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.CenterHorizontally)
                )
            } else {
                // This case is reached when there is no report and nothing is loading, for example
                // after a failed first load; the banner above then carries the reason.
                EmptyStateView(
                    message = "No Trial Balance data available."
                )
            }
        }
    }
}

/**
 * Each card lays out the account identity on top, then a divider, then the debit amount on the
 * left and the credit amount on the right.
 */
@Composable
fun TrialBalanceRowCard(row: TrialBalanceRow) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        Column(
            modifier = Modifier
                .padding(14.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column {
                    Text(
                        text = row.accountName,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold
                    )
                    // The code and type are printed as they come from the row, joined by a bullet
                    // on one small line.
                    Text(
                        text = "Code: ${row.accountCode} • Type: ${row.accountType}",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.outline
                    )
                }
            }

            // The spacers give equal 8dp gaps around the divider, separating the account identity
            // from the amounts.
            Spacer(Modifier.height(8.dp))
            HorizontalDivider()
            Spacer(Modifier.height(8.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // Debit Side
                Column(horizontalAlignment = Alignment.Start) {
                    Text(
                        text = "Debit Balance (DR)",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.outline
                    )
                    // Only a strictly positive amount is formatted, using Locale.US grouping and
                    // two decimals, so 1234567.5 becomes "৳ 1,234,567.50". A zero or negative
                    // value shows "-" in the onSurface colour.
                    Text(
                        text = if (row.debitBalance > BigDecimal.ZERO) "৳ ${String.format(java.util.Locale.US, "%,.2f", row.debitBalance)}" else "-",
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.SemiBold,
                        color = if (row.debitBalance > BigDecimal.ZERO) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
                    )
                }

                // Credit Side
                Column(horizontalAlignment = Alignment.End) {
                    Text(
                        text = "Credit Balance (CR)",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.outline
                    )
                    // The credit side follows the same rule as the debit side but uses the
                    // secondary colour. For a typical row only one side is positive and the other
                    // shows "-".
                    Text(
                        text = if (row.creditBalance > BigDecimal.ZERO) "৳ ${String.format(java.util.Locale.US, "%,.2f", row.creditBalance)}" else "-",
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.SemiBold,
                        color = if (row.creditBalance > BigDecimal.ZERO) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.onSurface
                    )
                }
            }
        }
    }
}
