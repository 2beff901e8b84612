/*
 * Renders a subscription card's body inside a Column: a header row with the plan name and status
 * pill, optional cycle and date rows, a cancellation notice, then action buttons. Details come
 * from sub, while which buttons show and whether they are enabled come from the UI state, and
 * clicks go to the view model.
 */
package com.evrabex.app.ui.subscription

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evrabex.app.domain.model.CurrentSubscription
import com.evrabex.app.ui.components.LabelValueRow
import com.evrabex.app.ui.components.StatusPill
import com.evrabex.app.ui.components.formatIsoDate
import com.evrabex.app.ui.theme.errorRed

@Composable
internal fun ColumnScope.SubscriptionCardContent(
    sub: CurrentSubscription,
    viewModel: SubscriptionViewModel,
    state: State<SubscriptionUiState>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Falls back from plan name to plan code, then to a dash, so the header is never blank;
        // weight(1f) pushes the status pill to the row's end.
        Text(
            text = sub.planName ?: sub.planCode ?: "—",
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f),
        )
        StatusPill(sub.status)
    }
    // Each detail row appears only when its field is non-null, and dates pass through
    // formatIsoDate.
    sub.billingCycle?.let { LabelValueRow("মেয়াদ", cycleLabel(it)) }
    sub.currentPeriodEnd?.let { LabelValueRow("মেয়াদ শেষ", it.formatIsoDate()) }
    sub.trialEnd?.let { LabelValueRow("ট্রায়াল শেষ", it.formatIsoDate()) }
    if (sub.cancelAtPeriodEnd) {
        Text("মেয়াদ শেষে বন্ধ হবে", color = errorRed, fontSize = 13.sp)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Reading state.value here makes the buttons recompose as the UI state changes; isWorking
        // disables both while an action runs.
        if (state.value.canReactivate) {
            OutlinedButton(
                onClick = viewModel::reactivate,
                enabled = !state.value.isWorking,
            ) {
                Text("চালু করুন")
            }
        }
        if (state.value.canCancel) {
            TextButton(
                onClick = viewModel::showCancelDialog,
                enabled = !state.value.isWorking,
            ) {
                Text("বাতিল করুন", color = errorRed)
            }
        }
    }
}
