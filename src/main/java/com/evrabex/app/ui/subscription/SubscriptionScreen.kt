/*
 * Renders the billing and plan screen from one SubscriptionViewModel state flow and sends every
 * user action back to the view model. Fields in that state decide which cards appear: current
 * plan, usage, pending invoices, plan change and invoice history. Two dialogs for manual payment
 * and cancellation sit on top of the scaffold. A non-null checkout URL is opened in an external
 * viewer and then reported through onCheckoutOpened, and usage is reloaded on each resume. The
 * isWorking flag disables the dialog buttons while a request runs.
 */
package com.evrabex.app.ui.subscription

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.evrabex.app.domain.model.BillingCycle
import com.evrabex.app.domain.model.ManualPaymentProvider
import com.evrabex.app.ui.components.ChoiceChips
import com.evrabex.app.ui.components.ConfirmActionDialog
import com.evrabex.app.ui.components.FormField
import com.evrabex.app.ui.components.ManageScaffold
import com.evrabex.app.ui.components.SectionCard
import com.evrabex.app.ui.components.formatTaka
import com.evrabex.app.ui.theme.errorRed

// Display label for an API billing-cycle value, falling back to the raw value.
internal fun cycleLabel(cycle: String?): String =
    BillingCycle.entries.firstOrNull { it.apiValue.equals(cycle, ignoreCase = true) }?.label ?: cycle.orEmpty()

@Composable
fun SubscriptionScreen(
    viewModel: SubscriptionViewModel,
    onNavigateBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The State object is kept, not only its value, so child composables given stateHolder read
    // the current value when they recompose.
    val stateHolder = viewModel.uiState.collectAsStateWithLifecycle()
    val state by stateHolder
    val context = LocalContext.current

    // The effect is keyed on the URL, so it relaunches only when checkoutUrl changes. If the same
    // URL is set again without changing in between, no new viewer is opened.
    LaunchedEffect(state.checkoutUrl) {
        state.checkoutUrl?.let { url ->
            try {
                // ACTION_VIEW with the parsed URI lets the system pick whichever installed app
                // handles the link.
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (_: ActivityNotFoundException) {
                // No app can open the link; continue regardless.
            }
            // This runs after the try block, so the view model is notified whether or not an
            // activity was found.
            viewModel.onCheckoutOpened()
        }
    }

    // Reload usage each time the screen resumes.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // ON_RESUME also fires when the screen first reaches the resumed state, so this is the
        // first load as well as every later refresh.
        viewModel.loadUsage()
    }

    ManageScaffold(
        title = "বিলিং ও প্ল্যান",
        onNavigateBack = onNavigateBack,
        message = state.message,
        onMessageConsumed = viewModel::consumeMessage,
        actions = {
            IconButton(onClick = viewModel::loadUsage) {
                Icon(Icons.Default.Refresh, contentDescription = null)
            }
        }
    ) { innerPadding ->
        Column(
            modifier = modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The bar sits above the cards rather than replacing them, so earlier data stays
            // visible during a reload.
            if (state.isLoading) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
            // This screen-level error is separate from manualError, which is shown only inside the
            // manual payment dialog.
            state.errorMessage?.let {
                Text(it, color = errorRed, fontSize = 13.sp)
            }

            // The current plan card is left out entirely while subscription is null.
            state.subscription?.let { sub ->
                SectionCard(title = "বর্তমান প্ল্যান") {
                    // The child gets the live stateHolder and the view model, not the unwrapped
                    // state.
                    SubscriptionCardContent(sub, viewModel, stateHolder)
                }
            }

            if (state.usage.isNotEmpty()) {
                SectionCard(title = "ব্যবহার") { UsageSection(state) }
            }

            if (state.pendingInvoices.isNotEmpty()) {
                SectionCard(title = "বকেয়া ইনভয়েস") {
                    // The two lambdas supply the composable content for the automatic PerPay
                    // choice and the manual re-check choice.
                    PendingInvoicesContent(
                        stateHolder,
                        viewModel,
                        payWithPerPayContent = { Text("PerPay দিয়ে পে (স্বয়ংক্রিয়)") },
                        manualPaymentContent = { Text("ম্যানুয়ালি (রি-চেক)") },
                    )
                }
            }

            // The plan section is always shown, even when there is no subscription or usage data.
            SectionCard(title = "প্ল্যান বদলান") { PlanSection(state, viewModel) }

            if (state.invoices.isNotEmpty()) {
                SectionCard(title = "ইনভয়েস ইতিহাস") { InvoiceHistorySection(state) }
            }
        }
    }

    // Manual payment dialog for a plan or a pending invoice
    state.manualTarget?.let { target ->
        val title = when (target) {
            is ManualPaymentTarget.Plan ->
                target.plan.name + " (" + target.cycle.label + ") — " +
                    formatTaka(target.plan.priceFor(target.cycle))
            is ManualPaymentTarget.Invoice ->
                target.invoice.invoiceNumber + " — " + formatTaka(target.invoice.amount)
        }

        // The dialog stays open while manualTarget is non-null. A dismiss request is ignored while
        // isWorking is true, so an in-flight submission cannot be closed from outside.
        AlertDialog(
            onDismissRequest = { if (!state.isWorking) viewModel.dismissManualPayment() },
            confirmButton = {
                TextButton(
                    onClick = { viewModel.submitManualPayment() },
                    enabled = !state.isWorking
                ) { Text(if (state.isWorking) "পাঠানো হচ্ছে..." else "পেমেন্ট জমা দিন") }
            },
            dismissButton = {
                TextButton(
                    onClick = { viewModel.dismissManualPayment() },
                    enabled = !state.isWorking
                ) { Text("বাতিল") }
            },
            title = { Text("ম্যানুয়াল পেমেন্ট") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // For a plan target the heading is the plan name, the cycle label in
                    // parentheses, then priceFor that cycle formatted as taka. For an invoice
                    // target it is the invoice number and amount.
                    Text(title, fontWeight = FontWeight.SemiBold)
                    Text("কোথায় টাকা পাঠিয়েছেন", fontSize = 13.sp)
                    // Every ManualPaymentProvider entry is offered, and the chosen one is kept in
                    // state.manualProvider.
                    ChoiceChips(
                        options = ManualPaymentProvider.entries,
                        selected = state.manualProvider,
                        label = { it.label },
                        onSelect = viewModel::onManualProviderChange
                    )
                    // The transaction ID is held in view-model state, so it survives recomposition
                    // while the dialog is open.
                    FormField(
                        value = state.manualTransactionId,
                        onValueChange = viewModel::onManualTransactionIdChange,
                        label = "ট্রানজেকশন আইডি *"
                    )
                    Text(
                        "জমা দেওয়ার পর ইনভয়েস PENDING থাকবে। যাচাই হলে প্ল্যান চালু হবে।",
                        fontSize = 12.sp
                    )
                    state.manualError?.let {
                        Text(it, color = errorRed, fontSize = 13.sp)
                    }
                }
            }
        )
    }

    // Busy state is passed through isBusy, and confirming or dismissing are both left to the view
    // model.
    if (state.isCancelDialogVisible) {
        ConfirmActionDialog(
            title = "সাবস্ক্রিপশন বাতিল করবেন?",
            message = "বর্তমান মেয়াদ শেষ হলে প্ল্যান বন্ধ হবে। মেয়াদ শেষ হওয়ার আগে আবার চালু করা যাবে।",
            confirmLabel = "বাতিল করুন",
            reasonLabel = "কারণ (ঐচ্ছিক)",
            isBusy = state.isWorking,
            onConfirm = viewModel::cancelSubscription,
            onDismiss = viewModel::dismissCancelDialog
        )
    }
}
