/*
 * Renders one customer's khata from KhataViewModel and sends every action back to it. A scrolling
 * column shows the summary, a button for a general payment, the ledger rows and the payments
 * received. The refresh action reloads the khata and the payments with two separate calls. Payment
 * entry happens in PaymentDialog, which is composed after the scaffold whenever
 * isPaymentDialogVisible is set. A sale row opens it with that sale's id and entry number, while
 * the top button opens it with neither. The shared errorMessage appears either on the screen or in
 * the dialog, depending on that flag, never in both places.
 */
package com.evrabex.app.ui.khata

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.evrabex.app.ui.components.ChoiceChips
import com.evrabex.app.ui.components.FormField
import com.evrabex.app.ui.components.LabelValueRow
import com.evrabex.app.ui.components.ManageScaffold
import com.evrabex.app.ui.components.SectionCard
import com.evrabex.app.ui.components.formatIsoDate
import com.evrabex.app.ui.components.formatTaka
import com.evrabex.app.ui.theme.emeraldPrimary
import com.evrabex.app.ui.theme.errorRed

/**
 * One customer's khata: the ledger with running balance, payments received and the payment
 * dialog; a sale row of the ledger opens the dialog for that sale.
 */
@Composable
fun CustomerKhataScreen(viewModel: KhataViewModel, onBack: () -> Unit, onDetail: () -> Unit) {
    // Collection follows the lifecycle, so updates are not read while the screen is stopped.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // khata is null until a load succeeds; every read below falls back to zero amounts, a zero
    // count or no rows.
    val khata = state.khata

    // The title is the customer's name, or the generic khata title when the name is blank.
    ManageScaffold(
        title = viewModel.customerName.ifBlank { "খাতা" },
        onNavigateBack = onBack,
        actions = {
            IconButton(onClick = { viewModel.loadKhata(); viewModel.loadPayments() }) {
                Icon(Icons.Default.Refresh, contentDescription = "Refresh")
            }
            IconButton(onClick = onDetail) { Icon(Icons.Default.Person, contentDescription = "গ্রাহকের বিস্তারিত") }
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // While the dialog is visible it shows errorMessage itself, so the screen hides its
            // copy to keep the same text from appearing behind the dialog.
            if (!state.isPaymentDialogVisible) {
                state.errorMessage?.let { Text(it, color = errorRed, fontSize = 13.sp) }
            }
            // The success text is not gated on the dialog, so it stays on screen for as long as
            // the view model keeps it set.
            state.paymentSuccessMessage?.let { Text(it, color = emeraldPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }

            SectionCard(title = "সারসংক্ষেপ") {
                // The spinner sits inside the summary card rather than replacing it, so the
                // previous values stay visible during a reload.
                if (state.isLoading) CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                khata?.customerCode?.let { LabelValueRow(label = "কোড", value = it) }
                // A missing khata shows formatted zero amounts instead of an empty cell.
                LabelValueRow(label = "শুরুর বাকি", value = formatTaka(khata?.openingBalance ?: java.math.BigDecimal.ZERO))
                LabelValueRow(label = "মোট বাকি", value = formatTaka(khata?.outstanding ?: java.math.BigDecimal.ZERO), valueColor = errorRed)
                // total is shown as a plain count, 0 when there is no khata.
                LabelValueRow(label = "লেনদেন", value = (khata?.total ?: 0).toString())
            }

            // Calling showPaymentDialog with its defaults opens the dialog with no sale selected.
            Button(onClick = { viewModel.showPaymentDialog() }, modifier = Modifier.fillMaxWidth()) { Text("টাকা জমা নিন") }

            SectionCard(title = "খাতা") {
                val rows = khata?.transactions.orEmpty()
                // The empty text is held back while loading, so a first load in flight does not
                // claim there are no transactions.
                if (rows.isEmpty() && !state.isLoading) Text("কোনো লেনদেন নেই", fontSize = 13.sp)
                rows.forEach { t ->
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(t.entryNumber, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                            // The date is always shown; the description joins it after a middle
                            // dot only when it is non-null.
                            Text(listOfNotNull(formatIsoDate(t.date), t.description).joinToString(" · "), fontSize = 11.sp)
                        }
                        Column(horizontalAlignment = Alignment.End) {
                            // Debit and credit are each shown only when non-zero, the debit with a
                            // red plus and the credit with a green minus; the running balance is
                            // always shown.
                            if (t.debit.signum() != 0) Text("+ ${formatTaka(t.debit)}", color = errorRed, fontSize = 12.sp)
                            if (t.credit.signum() != 0) Text("- ${formatTaka(t.credit)}", color = emeraldPrimary, fontSize = 12.sp)
                            Text(formatTaka(t.runningBalance), fontWeight = FontWeight.Bold, fontSize = 12.sp)
                        }
                    }
                    // A sale row can be paid on its own.
                    if (t.sourceType.equals("SALE", ignoreCase = true) && t.sourceId != null && t.debit.signum() > 0) {
                        // The button needs all three conditions above: a SALE source in any letter
                        // case, a non-null source id and a debit above zero, so a sale row with a
                        // zero debit gets no button. The entry number goes along so the dialog can
                        // head itself with the sale.
                        TextButton(onClick = { viewModel.showPaymentDialog(saleId = t.sourceId, saleEntryNumber = t.entryNumber) }) {
                            Text("এই বিক্রির টাকা জমা", fontSize = 12.sp)
                        }
                    }
                    HorizontalDivider()
                }
            }

            SectionCard(title = "জমা নেওয়া টাকা") {
                // The empty text and the rows come from the same list, so exactly one of them
                // shows.
                if (state.payments.isEmpty()) Text("কোনো জমা নেই", fontSize = 13.sp)
                state.payments.forEach { p ->
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(p.paymentNumber, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                            // Method, reference and creation date each drop out when null; a
                            // payment with a method and a date but no reference reads as method ·
                            // date.
                            Text(listOfNotNull(p.method, p.reference, p.createdAt?.let { formatIsoDate(it) }).joinToString(" · "), fontSize = 11.sp)
                        }
                        Text(formatTaka(p.amount), color = emeraldPrimary, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }

    // Visibility belongs to the view model; dismissing and submitting both go through it, and this
    // line only follows the flag.
    if (state.isPaymentDialogVisible) PaymentDialog(viewModel, state)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PaymentDialog(viewModel: KhataViewModel, state: KhataUiState) {
    // The menu's open flag is local to the dialog, so it starts closed each time the dialog is
    // composed again.
    val methodExpanded = remember { mutableStateOf(false) }
    // Tapping outside or pressing back calls the same dismissPaymentDialog as the cancel button,
    // including while a payment is submitting.
    AlertDialog(
        onDismissRequest = viewModel::dismissPaymentDialog,
        title = { Text("টাকা জমা নিন", fontWeight = FontWeight.Bold) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // This header shows only when the dialog was opened from a sale row.
                state.selectedSaleEntryNumber?.let { Text("বিক্রি: $it", fontWeight = FontWeight.SemiBold) }
                state.khata?.let { Text("মোট বাকি: ${formatTaka(it.outstanding)}", fontSize = 13.sp) }
                Text("শাখা", fontSize = 12.sp)
                // The selected chip is the branch whose id equals selectedBranchId; when none
                // matches, no chip is selected. Tapping a chip passes only its id.
                ChoiceChips(
                    state.branches,
                    state.branches.firstOrNull { it.id == state.selectedBranchId },
                    { it.name },
                    { viewModel.onBranchSelected(it.id) },
                )
                FormField(value = state.paymentAmount, onValueChange = viewModel::onPaymentAmountChanged, label = "পরিমাণ (৳)")
                // The box and PaymentMethodMenuContent share one expanded state, so the menu
                // content can read it and close the menu after a choice.
                ExposedDropdownMenuBox(expanded = methodExpanded.value, onExpandedChange = { methodExpanded.value = it }) {
                    PaymentMethodMenuContent(state, methodExpanded, viewModel::onPaymentMethodChanged)
                }
                FormField(value = state.paymentReference, onValueChange = viewModel::onPaymentReferenceChanged, label = "রেফারেন্স")
                FormField(value = state.paymentNote, onValueChange = viewModel::onPaymentNoteChanged, label = "নোট")
                // This is the same errorMessage the screen hides while the dialog is visible.
                state.errorMessage?.let { Text(it, color = errorRed, fontSize = 13.sp) }
            }
        },
        confirmButton = {
            TextButton(onClick = viewModel::submitPayment, enabled = !state.isSubmittingPayment) {
                if (state.isSubmittingPayment) CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                else Text("জমা করুন")
            }
        },
        dismissButton = { TextButton(onClick = viewModel::dismissPaymentDialog) { Text("বাতিল") } },
    )
}
