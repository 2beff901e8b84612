/*
 * Shows one sale's details and hosts two dialogs, one to cancel the sale and one to return items
 * from it. The screen collects the view model's UI state, and each button calls back into that
 * view model. The dialogs appear only while their visibility flags in the state are set. The
 * cancel and return dialogs read the same isWorking flag to lock their controls during a request.
 */
package com.evrabex.app.ui.sales

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.evrabex.app.ui.components.ChoiceChips
import com.evrabex.app.ui.components.ConfirmActionDialog
import com.evrabex.app.ui.components.FormField
import com.evrabex.app.ui.components.ManageScaffold
import com.evrabex.app.ui.components.ScreenStateBox
import com.evrabex.app.ui.components.SectionCard
import com.evrabex.app.ui.theme.errorRed

/** বিক্রির বিস্তারিত + কর্মের কার্ড, এবং ফেরত/বাতিলের সংলাপ। */
@Composable
fun SaleDetailScreen(
    viewModel: SaleDetailViewModel,
    onNavigateBack: () -> Unit,
    onOpenReceipt: (String) -> Unit,
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, and each
    // new state recomposes the whole screen.
    val ui by viewModel.uiState.collectAsStateWithLifecycle()
    // The local val gives one stable reference, so the null checks below can smart-cast it to
    // non-null.
    val sale = ui.sale

    // The title falls back to a fixed label while the sale is null, which covers both loading and
    // a failed or empty load.
    ManageScaffold(
        title = sale?.saleNumber ?: "বিক্রির বিস্তারিত",
        onNavigateBack = onNavigateBack,
        message = ui.message,
        onMessageConsumed = viewModel::consumeMessage,
    ) { padding ->
        ScreenStateBox(
            isLoading = ui.isLoading,
            errorMessage = ui.errorMessage,
            isEmpty = sale == null,
            emptyMessage = "বিক্রির তথ্য পাওয়া যায়নি",
            contentPadding = padding,
            onRetry = viewModel::load,
        ) {
            // If the sale is null this content ends early, and past this point the compiler treats
            // sale as non-null.
            sale ?: return@ScreenStateBox
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = padding,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                item {
                    SectionCard(title = "বিক্রির সারাংশ") {
                        SaleSummarySection(sale)
                        // Only the sale's id is handed to the receipt callback; the caller decides
                        // where it leads.
                        OutlinedButton(onClick = { onOpenReceipt(sale.id) }, modifier = Modifier.fillMaxWidth()) {
                            Text("রসিদ দেখুন")
                        }
                    }
                }
                item { SectionCard(title = "পণ্য") { SaleLinesSection(sale) } }
                item {
                    // Returns are offered only while the sale is completed and some quantity is
                    // still returnable.
                    if (sale.isReturnable) {
                        OutlinedButton(
                            onClick = viewModel::showReturnDialog,
                            modifier = Modifier.fillMaxSize(),
                        ) {
                            Text("ফেরত নিন\nপুনরায় ফেরত দেওয়া যাবে এমন পণ্য আছে", textAlign = TextAlign.Center)
                        }
                    }
                }
                // Cancelling is offered only while the sale's status allows it (completed or
                // pending, in any letter case).
                if (sale.isCancellable) {
                    // The condition sits outside item here, so no list entry is created when
                    // cancelling isn't allowed; the return block above always creates an entry,
                    // which stays empty when nothing is returnable.
                    item {
                        OutlinedButton(onClick = viewModel::showCancelDialog, modifier = Modifier.fillMaxSize()) {
                            Text("বিক্রিটি বাতিল করুন\nমজুত ও খাতা উল্টে যাবে")
                        }
                    }
                }
            }
        }
    }

    // বাতিলের নিশ্চিতকরণ
    if (ui.isCancelDialogVisible) {
        // onConfirm is wired to cancelSale, and isBusy reflects isWorking while that request runs.
        ConfirmActionDialog(
            title = "বিক্রি বাতিল করবেন?",
            message = "এই বিক্রি বাতিল হবে, স্টক ফেরত যাবে এবং খাতার এন্ট্রি উল্টে যাবে। এটি আর ফেরানো যাবে না।",
            confirmLabel = "বাতিল করুন",
            isBusy = ui.isWorking,
            onConfirm = viewModel::cancelSale,
            onDismiss = viewModel::dismissCancelDialog,
            reasonLabel = "কারণ (ঐচ্ছিক)",
        )
    }

    // ফেরতের সংলাপ
    if (ui.isReturnDialogVisible && sale != null) {
        // The reason survives configuration changes, but it lives inside the visibility check, so
        // closing the dialog discards it and reopening starts blank.
        var reason by rememberSaveable { mutableStateOf("") }
        // Back or outside taps are ignored while isWorking is true, so the dialog can't be closed
        // mid-submission.
        AlertDialog(
            onDismissRequest = { if (!ui.isWorking) viewModel.dismissReturnDialog() },
            confirmButton = {
                TextButton(
                    onClick = { viewModel.submitReturn(reason) }, enabled = !ui.isWorking,
                ) {
                    // While a submission runs, a small spinner replaces the button label and the
                    // button is disabled.
                    if (ui.isWorking) {
                        CircularProgressIndicator(
                            strokeWidth = 2.dp, modifier = Modifier.size(18.dp),
                        )
                    } else {
                        Text("ফেরত নিন")
                    }
                }
            },
            dismissButton = {
                TextButton(
                    onClick = viewModel::dismissReturnDialog, enabled = !ui.isWorking,
                ) { Text("বাতিল") }
            },
            title = { Text("পণ্য ফেরত") },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Only lines with something left to return are listed; for example, a line
                    // with returnableQuantity 0 is skipped, and one with 3 shows a maximum of 3.
                    sale.lines.filter { l -> l.returnableQuantity > 0 }.forEach { line ->
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                "${line.productName}\nসর্বোচ্চ ${line.returnableQuantity}",
                                fontSize = 13.sp, modifier = Modifier.weight(1f),
                            )
                            // Typed quantities live in the view model's returnQuantities, keyed by
                            // saleItemId, so a line with no entry shows an empty field.
                            FormField(
                                value = ui.returnQuantities[line.saleItemId].orEmpty(),
                                onValueChange = { v -> viewModel.onReturnQuantityChange(line.saleItemId, v) },
                                label = "পরিমাণ", numeric = true,
                                modifier = Modifier.width(110.dp),
                            )
                        }
                    }
                    Text("টাকা কীভাবে ফেরত দেবেন", fontWeight = FontWeight.SemiBold)
                    // The settlement options come from availableSettlements() on each
                    // recomposition, and each chip shows the option's own label.
                    ChoiceChips(
                        options = viewModel.availableSettlements(),
                        selected = ui.settlement,
                        label = { s -> s.label },
                        onSelect = viewModel::onSettlementChange,
                    )
                    // The reason stays in local state and reaches the view model only as the
                    // argument to submitReturn.
                    FormField(value = reason, onValueChange = { reason = it }, label = "কারণ (ঐচ্ছিক)")
                    // The error line appears only when returnError is non-null.
                    ui.returnError?.let { Text(it, color = errorRed, fontSize = 13.sp) }
                }
            },
        )
    }
}
