/*
 * Renders the subscription plan list: a billing-cycle chip row, one block per plan with price and
 * limits, and a closing payment note. It reads everything from SubscriptionUiState and sends every
 * action to SubscriptionViewModel, so picking a cycle re-prices all plans on the next
 * recomposition. Both payment buttons are disabled while state.isWorking is true.
 */
package com.evrabex.app.ui.subscription

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evrabex.app.domain.model.BillingCycle
import com.evrabex.app.ui.components.ChoiceChips
import com.evrabex.app.ui.components.formatTaka

@Composable
internal fun ColumnScope.PlanSection(
    state: SubscriptionUiState,
    viewModel: SubscriptionViewModel,
) {
    // The same cycle sets the highlighted chip and each plan's priceFor, so the shown prices
    // always match the selected chip.
    val cycle = state.cycle
    ChoiceChips(
        options = BillingCycle.entries,
        selected = cycle,
        label = { it.label },
        onSelect = viewModel::selectCycle,
    )

    // With no plans only this notice shows; the loop draws nothing, but the closing note still
    // appears.
    if (state.plans.isEmpty()) {
        Text("কোনো প্ল্যান পাওয়া যায়নি", fontSize = 13.sp)
    }

    for (plan in state.plans) {
        val current = viewModel.isCurrentPlan(plan)
        Column(
            modifier = Modifier.padding(vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(plan.name, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                Text(
                    if (plan.isFree) "ফ্রি" else formatTaka(plan.priceFor(cycle)),
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // Only non-null limits are listed; for example, maxBranches 2, maxStaff null and
            // maxProducts 100 give two entries joined by a bullet.
            val limits = buildList {
                plan.maxBranches?.let { add("শাখা $it") }
                plan.maxStaff?.let { add("কর্মী $it") }
                plan.maxProducts?.let { add("পণ্য $it") }
            }.joinToString(" • ")
            // If no limit is set the joined string is empty, so the description shows instead, or
            // an empty line if that is null.
            Text(limits.ifBlank { plan.description ?: "" }, fontSize = 12.sp)

            // The current plan gets a marker instead of buttons, and free plans that are not
            // current get neither.
            if (current) {
                Text("✓ আপনার বর্তমান প্ল্যান", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            } else if (!plan.isFree) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(
                        onClick = { viewModel.payPlanWithPerPay(plan) },
                        enabled = !state.isWorking,
                    ) { Text("PerPay দিয়ে পে (স্বয়ংক্রিয়)") }
                    OutlinedButton(
                        onClick = { viewModel.startManualPlanPayment(plan) },
                        enabled = !state.isWorking,
                    ) { Text("ম্যানুয়ালি (রি-চেক)") }
                }
            }
        }
    }

    Text(
        "PerPay-তে পেমেন্ট ব্রাউজারে নিরাপদ পেজে হয়। ম্যানুয়ালি টাকা পাঠালে শুধু ট্রানজেকশন আইডি জমা দিন, যাচাইয়ের পর প্ল্যান চালু হবে।",
        fontSize = 12.sp,
    )
}
