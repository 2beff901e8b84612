/*
 * Renders one customer's detail page: a sales summary, a link to the khata, a clickable sales
 * history and an archive action. All displayed data comes from the view model's `uiState`. User
 * actions go either to view model methods or to the navigation callbacks passed in. Archiving
 * takes two steps: the button asks the view model to show the dialog, and the dialog's confirm
 * calls `archive()`. Whether the dialog is visible is held in view model state, not in local
 * Compose state.
 */
package com.evrabex.app.ui.customer

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.evrabex.app.ui.components.ConfirmActionDialog
import com.evrabex.app.ui.components.LabelValueRow
import com.evrabex.app.ui.components.ManageScaffold
import com.evrabex.app.ui.components.SectionCard
import com.evrabex.app.ui.components.StatusPill
import com.evrabex.app.ui.components.formatIsoDate
import com.evrabex.app.ui.components.formatTaka
import com.evrabex.app.ui.theme.errorRed

@Composable
fun CustomerDetailScreen(
    viewModel: CustomerDetailViewModel,
    onNavigateBack: () -> Unit,
    onOpenKhata: () -> Unit,
    onOpenSale: (String) -> Unit,
) {
    // Collection pauses while the lifecycle is below STARTED, and each new state triggers
    // recomposition of everything below.
    val state by viewModel.uiState.collectAsStateWithLifecycle()

    // A blank name, for example before the customer has loaded, falls back to a fixed label so the
    // title is never empty.
    ManageScaffold(
        title = state.customerName.ifBlank { "গ্রাহক" },
        onNavigateBack = onNavigateBack,
        message = state.message,
        onMessageConsumed = viewModel::consumeMessage,
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Figures are shown as the state provides them; the sale count is the size of the
            // loaded `sales` list, not a separate total.
            SectionCard(title = "সারসংক্ষেপ") {
                LabelValueRow(label = "মোট বিক্রি", value = formatTaka(state.totalSales), bold = true)
                LabelValueRow(label = "বিক্রি থেকে বাকি", value = formatTaka(state.totalDue), valueColor = errorRed)
                LabelValueRow(label = "বিক্রির সংখ্যা", value = state.sales.size.toString())
                if (state.isArchived) {
                    Text("এই গ্রাহক আর্কাইভ করা হয়েছে", color = errorRed, fontSize = 13.sp)
                }
            }

            OutlinedButton(
                onClick = onOpenKhata,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("খাতা দেখুন") }

            SectionCard(title = "বিক্রির ইতিহাস") {
                // `when` shows only the first matching case, so loading hides an error and an
                // error hides the empty notice.
                when {
                    state.isLoading -> Text("লোড হচ্ছে...", fontSize = 13.sp)
                    state.errorMessage != null -> Text(state.errorMessage!!, color = errorRed, fontSize = 13.sp)
                    state.sales.isEmpty() -> Text("কোনো বিক্রি নেই", fontSize = 13.sp)
                }
                // The rows are drawn independently of the status text above, so any sales already
                // in state stay visible beside a loading or error line.
                state.sales.forEach { sale ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onOpenSale(sale.id) }
                            .padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // `weight(1f)` gives this column all leftover width, pushing the amount
                        // and status column to the row's end.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(sale.saleNumber, fontWeight = FontWeight.SemiBold)
                            Text(formatIsoDate(sale.createdAt), fontSize = 12.sp)
                        }
                        Column(horizontalAlignment = Alignment.End) {
                            Text(formatTaka(sale.totalAmount))
                            StatusPill(status = sale.status)
                        }
                    }
                }
            }

            // Disabled once archived or while an operation is running, so the dialog cannot be
            // reopened for an archived customer or during work.
            Button(
                onClick = viewModel::showArchiveDialog,
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.isArchived && !state.isWorking,
                colors = ButtonDefaults.buttonColors(containerColor = errorRed),
            ) { Text("গ্রাহক আর্কাইভ করুন") }
        }
    }

    // Placed outside the scaffold content so it overlays the whole screen. It stays shown until
    // the view model clears `isArchiveDialogVisible`. `isBusy` mirrors `isWorking` while the
    // archive runs.
    if (state.isArchiveDialogVisible) {
        ConfirmActionDialog(
            title = "গ্রাহক আর্কাইভ করবেন?",
            message = "গ্রাহক তালিকা ও POS থেকে সরে যাবে। খাতা ও পুরোনো বিক্রির হিসাব থেকে যাবে।",
            confirmLabel = "আর্কাইভ",
            onConfirm = { viewModel.archive() },
            onDismiss = viewModel::dismissArchiveDialog,
            isBusy = state.isWorking,
        )
    }
}
