/*
 * Renders one block per pending invoice from the current UI state: a details row with the invoice
 * number, plan and amount, an optional submitted transaction line and a status pill, then a row of
 * two payment buttons. The buttons forward the invoice to the view model, and the caller supplies
 * their labels as RowScope slots.
 */
package com.evrabex.app.ui.subscription

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evrabex.app.ui.components.StatusPill
import com.evrabex.app.ui.components.formatTaka

/**
 * Lists the pending invoices inside the subscription section card, each with a PerPay
 * and a manual payment action that are disabled while the view model is working.
 */
@Composable
internal fun ColumnScope.PendingInvoicesContent(
    state: State<SubscriptionUiState>,
    viewModel: SubscriptionViewModel,
    payWithPerPayContent: @Composable RowScope.() -> Unit,
    manualPaymentContent: @Composable RowScope.() -> Unit,
) {
    // Reading state.value during composition makes this loop recompose whenever the state changes;
    // an empty pendingInvoices list renders nothing.
    for (inv in state.value.pendingInvoices) {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the text column take all remaining width, which pushes
                // StatusPill to the row's trailing edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                            text = inv.invoiceNumber,
                            fontWeight = FontWeight.SemiBold,
                    )
                    // Copying transactionId into a local lets the null check below smart-cast it
                    // for string concatenation.
                    val txnId = inv.transactionId
                    // A null planName becomes an empty string, so the line then starts with the
                    // bullet separator.
                    Text(
                            text = (inv.planName ?: "") + " • " + formatTaka(inv.amount),
                            fontSize = 12.sp,
                    )
                    // This extra line appears only for invoices that already have a transaction
                    // id.
                    if (txnId != null) {
                        Text(
                                text = "জমা দেওয়া TxnID: " + txnId + " (যাচাই চলছে)",
                                fontSize = 11.sp,
                        )
                    }
                }
                StatusPill(inv.status)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Both buttons read the same isWorking flag, so they are enabled or disabled
                // together.
                Button(
                        onClick = { viewModel.payInvoiceWithPerPay(inv) },
                        enabled = !state.value.isWorking,
                        content = payWithPerPayContent,
                )
                OutlinedButton(
                        onClick = { viewModel.startManualInvoicePayment(inv) },
                        enabled = !state.value.isWorking,
                        content = manualPaymentContent,
                )
            }
        }
    }
}
