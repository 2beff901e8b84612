/*
 * Shows the financial reports screen. It collects the view model's UI state and draws tab chips,
 * plus period chips on every tab except inventory. Loading and error text come next, then the
 * selected tab's report. Tab and period changes go back through viewModel.selectTab and
 * selectPeriod, which then change the state that drives this screen. Each tab's content appears
 * only when its report object in the state is non-null.
 */
package com.evrabex.app.ui.report

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.evrabex.app.domain.model.ReportLine
import com.evrabex.app.ui.components.ChoiceChips
import com.evrabex.app.ui.components.ManageScaffold
import com.evrabex.app.ui.components.SectionCard
import com.evrabex.app.ui.components.formatTaka
import com.evrabex.app.ui.theme.emeraldPrimary
import com.evrabex.app.ui.theme.errorRed

import java.math.BigDecimal

/** Maps a stock movement type code to its Bengali label; unknown codes are shown unchanged. */
internal fun movementLabel(type: String): String = when (type.uppercase()) {
    "PURCHASE" -> "ক্রয়"
    "SALE" -> "বিক্রি"
    "SALE_RETURN", "RETURN" -> "ফেরত"
    "STOCK_IN" -> "স্টক ইন"
    "STOCK_OUT" -> "স্টক আউট"
    "ADJUSTMENT" -> "সমন্বয়"
    "TRANSFER_IN" -> "ট্রান্সফার ইন"
    "TRANSFER_OUT" -> "ট্রান্সফার আউট"
    else -> type
}

/**
 * Draws one card of label and amount rows. The label takes all remaining width, so the amounts
 * line up on the right. A secondary amount is shown in red beneath the main amount only when the
 * caller passes a secondaryLabel.
 */
@Composable
private fun LinesCard(title: String, lines: List<ReportLine>, secondaryLabel: String? = null) {
    SectionCard(title = title) {
        // An empty list shows only this placeholder, because forEach then draws no rows.
        if (lines.isEmpty()) Text("কোনো তথ্য নেই", fontSize = 13.sp)
        lines.forEach { line ->
            Row {
                Text(line.label, modifier = Modifier.weight(1f), fontSize = 13.sp)
                Column(horizontalAlignment = Alignment.End) {
                    Text(formatTaka(line.amount), fontSize = 13.sp, fontWeight = FontWeight.Medium)
                    // The secondary amount needs all three checks to pass. For example, a supplier
                    // line with a secondary of zero shows just its amount. A card built without
                    // secondaryLabel never shows a secondary, whatever the lines hold.
                    if (secondaryLabel != null && line.secondary != null && line.secondary.signum() != 0) {
                        Text("$secondaryLabel ${formatTaka(line.secondary)}", fontSize = 11.sp, color = errorRed)
                    }
                }
            }
        }
    }
}

/** Non-negative amounts are shown in the primary colour, losses in red. */
internal fun profitColor(amount: BigDecimal): Color = if (amount.signum() >= 0) emeraldPrimary else errorRed

@Composable
fun FinancialReportsScreen(viewModel: FinancialReportsViewModel, onNavigateBack: () -> Unit) {
    // With collectAsStateWithLifecycle, collection pauses while the screen is below the STARTED
    // lifecycle state. Each new state then triggers recomposition.
    val state by viewModel.uiState.collectAsStateWithLifecycle()

    ManageScaffold(title = "আর্থিক রিপোর্ট", onNavigateBack = onNavigateBack) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            ChoiceChips(FinancialReportTab.entries, state.tab, { it.label }, viewModel::selectTab)
            // The period chooser is left out on the inventory tab, so changing period is offered
            // only for the other tabs.
            if (state.tab != FinancialReportTab.INVENTORY) {
                ChoiceChips(ReportPeriod.entries, state.period, { it.label }, viewModel::selectPeriod)
            }

            // The loading and error messages do not depend on each other or on the report. A
            // report still present in state is drawn under them.
            if (state.isLoading) Text("লোড হচ্ছে...", fontSize = 13.sp)
            if (state.errorMessage != null) Text(state.errorMessage!!, color = errorRed, fontSize = 13.sp)

            // Each branch draws nothing while its report is null. Until the selected report
            // arrives, only the chips and status text appear.
            when (state.tab) {
                FinancialReportTab.PROFIT_LOSS -> state.profitLoss?.let { r ->
                    SectionCard(title = "সারসংক্ষেপ") { ProfitLossLambda(r).invoke(this) }
                    LinesCard("আয়ের খাত", r.revenues)
                    LinesCard("খরচের খাত", r.expenses)
                }

                FinancialReportTab.PRODUCT_PROFIT -> state.productProfit?.let { r ->
                    SectionCard(title = "সারসংক্ষেপ") { ProductProfitabilityLambda(r).invoke(this) }
                    SectionCard(title = "পণ্য অনুযায়ী") { ProductRowsSection(r) }
                }

                FinancialReportTab.PURCHASES -> state.purchases?.let { r ->
                    SectionCard(title = "সারসংক্ষেপ") { PurchasesSummarySection(r) }
                    // Only the supplier card passes a secondary label, so only it can show
                    // per-line red amounts.
                    LinesCard("সাপ্লায়ার অনুযায়ী", r.bySupplier, "বাকি")
                }

                FinancialReportTab.EXPENSES -> state.expenses?.let { r ->
                    SectionCard(title = "সারসংক্ষেপ") { ExpensesSummarySection(r) }
                    LinesCard("ক্যাটাগরি অনুযায়ী", r.byCategory)
                }

                FinancialReportTab.INVENTORY -> state.inventory?.let { r ->
                    SectionCard(title = "বর্তমান স্টক") { InventoryRowsLambda(r).invoke(this) }
                    SectionCard(title = "স্টক নড়াচড়া") { InventoryMovementsLambda(r).invoke(this) }
                }
            }
        }
    }
}
