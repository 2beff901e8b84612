/*
 * Shows one purchase inside ManageScaffold, where ScreenStateBox switches between loading, an
 * error that retries through vm.load, an empty message when there is no purchase, and the content.
 * Messages pass to the scaffold and are cleared through consumeMessage. When the cancel flag is
 * set, a confirm dialog with a reason field calls cancelPurchase or dismissCancelDialog, and it
 * shows as busy while isWorking is set.
 */
package com.evrabex.app.ui.purchase

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.evrabex.app.ui.components.ConfirmActionDialog
import com.evrabex.app.ui.components.ManageScaffold
import com.evrabex.app.ui.components.ScreenStateBox

/** One purchase: summary, lines and amounts; cancelling asks for a reason first. */
@Composable
fun PurchaseDetailScreen(
    vm: PurchaseDetailViewModel,
    onBack: () -> Unit,
) {
    // The State object itself is kept, not just its value, so PurchaseDetailContent can read later
    // values on its own.
    val stateHolder = vm.uiState.collectAsStateWithLifecycle()
    val state by stateHolder

    ManageScaffold(
        title = state.purchase?.purchaseNumber ?: "ক্রয়",
        onNavigateBack = onBack,
        message = state.message,
        onMessageConsumed = vm::consumeMessage,
    ) { padding ->
        ScreenStateBox(
            isLoading = state.isLoading,
            errorMessage = state.errorMessage,
            isEmpty = state.purchase == null,
            emptyMessage = "ক্রয়ের তথ্য পাওয়া যায়নি",
            contentPadding = padding,
            onRetry = vm::load,
        ) {
            PurchaseDetailContent(state.purchase, vm, stateHolder)
        }
    }

    if (state.isCancelDialogVisible) {
        ConfirmActionDialog(
            title = "ক্রয় বাতিল করবেন?",
            message = "ক্রয়ের পণ্য স্টক থেকে ফেরত যাবে এবং সাপ্লায়ারের পাওনা কমবে।",
            confirmLabel = "ক্রয় বাতিল করুন",
            onConfirm = vm::cancelPurchase,
            onDismiss = vm::dismissCancelDialog,
            isBusy = state.isWorking,
            reasonLabel = "বাতিলের কারণ",
        )
    }
}
