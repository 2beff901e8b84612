/*
 * Shows products under an active or archived tab and lets the user archive or restore each one
 * after a confirmation. The view model's uiState is collected here, and every user action
 * (choosing a tab, typing a search, retrying, tapping a row button, confirming, dismissing) is
 * passed to a view model method, whose new state then redraws the screen. A row button calls
 * requestToggle, and the confirmation dialog appears whenever the state holds a pendingAction.
 * workingProductId marks a toggle that is in progress.
 */
package com.evrabex.app.ui.product

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.evrabex.app.ui.components.ChoiceChips
import com.evrabex.app.ui.components.ConfirmActionDialog
import com.evrabex.app.ui.components.FormField
import com.evrabex.app.ui.components.ManageScaffold
import com.evrabex.app.ui.components.ScreenStateBox

@Composable
fun ProductArchiveScreen(viewModel: ProductArchiveViewModel, onNavigateBack: () -> Unit) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so state
    // changes made while the screen is in the background appear when it returns.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // The current tab decides the empty-list text, the button label and the dialog wording, rather
    // than any status field on the product itself.
    val isActiveTab = uiState.tab == ProductArchiveTab.ACTIVE

    ManageScaffold(
        title = "পণ্য আর্কাইভ ও রিস্টোর",
        onNavigateBack = onNavigateBack,
        message = uiState.message,
        onMessageConsumed = viewModel::consumeMessage,
    ) { padding ->
        Column(modifier = Modifier.padding(padding), verticalArrangement = Arrangement.Top) {
            // Filter bar: tab chips and search field.
            Column(
                modifier = Modifier.padding(horizontal = 16.dp),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The chips appear in the enum's declaration order, and the label lambda supplies
                // each tab's visible text.
                ChoiceChips(
                    options = ProductArchiveTab.entries,
                    selected = uiState.tab,
                    label = { it.label },
                    onSelect = viewModel::selectTab,
                )

                FormField(
                    value = uiState.search,
                    onValueChange = viewModel::onSearchChange,
                    label = "পণ্য খুঁজুন",
                )
            }

            // Loading, error and empty states are all taken from uiState, and the retry action
            // calls load again.
            ScreenStateBox(
                isLoading = uiState.isLoading,
                errorMessage = uiState.errorMessage,
                isEmpty = uiState.products.isEmpty(),
                emptyMessage = if (isActiveTab) "কোনো সক্রিয় পণ্য নেই" else "কোনো আর্কাইভ করা পণ্য নেই",
                contentPadding = PaddingValues(0.dp),
                onRetry = viewModel::load,
            ) {
                LazyColumn {
                    // Using the product id as the key keeps each row's identity stable when items
                    // are removed or reordered. LazyColumn throws if two products share an id.
                    items(uiState.products, key = { it.id }) { product ->
                        val isWorking = uiState.workingProductId == product.id
                        Card(modifier = Modifier.fillMaxWidth()) {
                            Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    product.name,
                                    modifier = Modifier.weight(1f),
                                    style = MaterialTheme.typography.bodyMedium,
                                    fontWeight = FontWeight.SemiBold,
                                )
                                // Only the row whose id matches workingProductId is disabled, so
                                // other rows stay clickable during a toggle.
                                TextButton(onClick = { viewModel.requestToggle(product) }, enabled = !isWorking) {
                                    Text(if (isActiveTab) "আর্কাইভ" else "রিস্টোর")
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // isBusy is true while any product is being toggled, not only the pending one.
    uiState.pendingAction?.let { product ->
        ConfirmActionDialog(
            title = if (isActiveTab) "পণ্য আর্কাইভ করবেন?" else "পণ্য রিস্টোর করবেন?",
            message = if (isActiveTab) "${product.name} বিক্রি ও স্টকের তালিকা থেকে সরে যাবে। পুরোনো বিক্রির হিসাব থেকে যাবে, পরে রিস্টোর করা যাবে।" else "${product.name} আবার বিক্রির তালিকায় ফিরে আসবে।",
            confirmLabel = if (isActiveTab) "আর্কাইভ" else "রিস্টোর",
            onConfirm = { viewModel.confirmToggle() },
            onDismiss = viewModel::dismissToggle,
            isBusy = uiState.workingProductId != null,
        )
    }
}
