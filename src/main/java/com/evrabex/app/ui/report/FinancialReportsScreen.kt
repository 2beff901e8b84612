package com.evrabex.app.ui.report

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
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
import com.evrabex.app.ui.theme.EmeraldPrimary
import com.evrabex.app.ui.theme.ErrorRed

import java.math.BigDecimal

/** Maps a stock movement type code to its Bengali label; unknown codes are shown unchanged. */
private fun movementLabel(type: String): String = when (type.uppercase()) {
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
 * Draws a titled list of label and amount rows. An empty list shows a "no data" line instead of
 * rows.
 */
@Composable
private fun LinesCard(title: String, lines: List<ReportLine>, secondaryLabel: String? = null) {
    SectionCard(title = title) {
        if (lines.isEmpty()) Text("কোনো তথ্য নেই", fontSize = 13.sp)
        lines.forEach { line ->
            Row {
                Text(line.label, modifier = Modifier.weight(1f), fontSize = 13.sp)
                Column(horizontalAlignment = Alignment.End) {
                    Text(formatTaka(line.amount), fontSize = 13.sp, fontWeight = FontWeight.Medium)
                    // The secondary figure appears only when the caller passes a label and the
                    // line has a non-zero value, so settled balances stay hidden. For example, a
                    // due of 0.00 is skipped because signum() ignores scale.
                    if (secondaryLabel != null && line.secondary != null && line.secondary.signum() != 0) {
                        Text("$secondaryLabel ${formatTaka(line.secondary)}", fontSize = 11.sp, color = ErrorRed)
                    }
                }
            }
        }
    }
}

/** Non-negative amounts are shown in the primary colour, losses in red. */
private fun profitColor(v: BigDecimal): Color = if (v.signum() >= 0) EmeraldPrimary else ErrorRed

/**
 * Renders the report chosen by state.tab. The chips only forward selections to the view model.
 */
@Composable
fun FinancialReportsScreen(viewModel: FinancialReportsViewModel, onNavigateBack: () -> Unit) {
    // Collection pauses while the screen is below STARTED and resumes with the latest state.
    val state by viewModel.uiState.collectAsStateWithLifecycle()

    // The scaffold padding is applied outside the scroll and the 16dp padding inside it, so the
    // content margin scrolls with the content.
    ManageScaffold(title = "আর্থিক রিপোর্ট", onNavigateBack = onNavigateBack) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            ChoiceChips(FinancialReportTab.entries, state.tab, { it.label }, viewModel::setTab)
            // The inventory tab shows current stock, so the period chips are hidden there. Any
            // previously chosen period stays in state.
            if (state.tab != FinancialReportTab.INVENTORY) {
                ChoiceChips(ReportPeriod.entries, state.period, { it.label }, viewModel::setPeriod)
            }

            // Loading and error texts do not replace the report. Any non-null report below still
            // renders alongside them.
            if (state.isLoading) Text("লোড হচ্ছে...", fontSize = 13.sp)
            if (state.errorMessage != null) Text(state.errorMessage!!, color = ErrorRed, fontSize = 13.sp)

            // Each branch draws nothing until its own report is non-null, so switching tabs can
            // briefly show only the chips.
            when (state.tab) {
                FinancialReportTab.PROFIT_LOSS -> state.profitLoss?.let { r ->
                    SectionCard(title = "সারসংক্ষেপ") {
                        listOf(
                            "মোট আয়" to r.totalRevenue, "মোট ব্যয়" to r.totalExpense,
                            "গ্রস মুনাফা" to r.grossProfit, "নেট মুনাফা" to r.netProfit,
                        ).forEach { (l, a) ->
                            Row(modifier = Modifier.fillMaxWidth()) {
                                Text(l, modifier = Modifier.weight(1f), fontSize = 13.sp)
                                // All four summary rows use profitColor, so a negative revenue or
                                // expense also turns red, not just the profit rows.
                                Text(formatTaka(a), fontSize = 13.sp, fontWeight = FontWeight.Medium,
                                    color = profitColor(a))
                            }
                        }
                    }
                    LinesCard("আয়ের খাত", r.revenues)
                    LinesCard("খরচের খাত", r.expenses)
                }

                FinancialReportTab.PRODUCT_PROFIT -> state.productProfit?.let { r ->
                    SectionCard(title = "সারসংক্ষেপ") {
                        listOf(
                            "মোট বিক্রয়" to r.totalSales, "মোট খরচ" to r.totalCost,
                            "মোট মুনাফা" to r.totalProfit,
                        ).forEach { (l, a) ->
                            Row(modifier = Modifier.fillMaxWidth()) {
                                Text(l, modifier = Modifier.weight(1f), fontSize = 13.sp)
                                // These summary rows are not coloured, unlike the per-product
                                // profit below.
                                Text(formatTaka(a), fontSize = 13.sp, fontWeight = FontWeight.Medium)
                            }
                        }
                    }
                    SectionCard(title = "পণ্য অনুযায়ী") {
                        if (r.products.isEmpty()) Text("কোনো তথ্য নেই", fontSize = 13.sp)
                        r.products.forEach { p ->
                            Column(modifier = Modifier.fillMaxWidth()) {
                                Row(modifier = Modifier.fillMaxWidth()) {
                                    Text(p.productName, modifier = Modifier.weight(1f), fontSize = 13.sp)
                                    Text(formatTaka(p.totalProfit), fontSize = 13.sp,
                                        fontWeight = FontWeight.Medium, color = profitColor(p.totalProfit))
                                }
                                Row(modifier = Modifier.fillMaxWidth()) {
                                    // The margin is rounded HALF_UP to one decimal, so 12.35 shows
                                    // as 12.4 and 12.34 as 12.3. A null margin shows as a dash.
                                    // toPlainString keeps values like 1E+3 from appearing in
                                    // exponent form.
                                    Text("পরিমাণ ${p.quantity.toPlainString()} • মার্জিন " +
                                        (p.marginPercent?.let { "${it.setScale(1, java.math.RoundingMode.HALF_UP).toPlainString()}%" } ?: "—"),
                                        modifier = Modifier.weight(1f), fontSize = 11.sp,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                                }
                                HorizontalDivider()
                            }
                        }
                    }
                }

                FinancialReportTab.PURCHASES -> state.purchases?.let { r ->
                    SectionCard(title = "সারসংক্ষেপ") {
                        listOf(
                            "মোট ক্রয়" to r.totalPurchase, "পরিশোধিত" to r.totalPaid,
                            "বাকি" to r.totalDue,
                        ).forEach { (l, a) ->
                            Row(modifier = Modifier.fillMaxWidth()) {
                                Text(l, modifier = Modifier.weight(1f), fontSize = 13.sp)
                                Text(formatTaka(a), fontSize = 13.sp, fontWeight = FontWeight.Medium)
                            }
                        }
                    }
                    // Only the supplier list passes a secondary label, so per-supplier dues show
                    // in red under each amount.
                    LinesCard("সাপ্লায়ার অনুযায়ী", r.bySupplier, "বাকি")
                }

                FinancialReportTab.EXPENSES -> state.expenses?.let { r ->
                    SectionCard(title = "সারসংক্ষেপ") {
                        listOf(
                            "মোট ব্যয়" to r.totalExpense, "পরিশোধিত" to r.totalPaid,
                            "বাকি" to r.totalDue,
                        ).forEach { (l, a) ->
                            Row(modifier = Modifier.fillMaxWidth()) {
                                Text(l, modifier = Modifier.weight(1f), fontSize = 13.sp)
                                Text(formatTaka(a), fontSize = 13.sp, fontWeight = FontWeight.Medium)
                            }
                        }
                    }
                    // No secondary label is passed, so any secondary value on category lines is
                    // never shown.
                    LinesCard("ক্যাটাগরি অনুযায়ী", r.byCategory)
                }

                FinancialReportTab.INVENTORY -> state.inventory?.let { r ->
                    SectionCard(title = "বর্তমান স্টক") {
                        listOf(
                            "মোট পণ্য স্টক" to r.totalStockValue,
                            "পণ্য স্টক" to r.productStockValue,
                            "উপাদান স্টক" to r.materialStockValue,
                        ).forEach { (l, a) ->
                            Row(modifier = Modifier.fillMaxWidth()) {
                                Text(l, modifier = Modifier.weight(1f), fontSize = 13.sp)
                                Text(formatTaka(a), fontSize = 13.sp, fontWeight = FontWeight.Medium)
                            }
                        }
                    }
                    SectionCard(title = "স্টক নড়াচড়া") {
                        if (r.movements.isEmpty()) Text("কোনো নড়াচড়া নেই", fontSize = 13.sp)
                        r.movements.forEach { m ->
                            Row(modifier = Modifier.fillMaxWidth()) {
                                Text("${m.productName} — ${movementLabel(m.movementType)}",
                                    modifier = Modifier.weight(1f), fontSize = 13.sp)
                                // toPlainString shows the quantity without exponent notation and
                                // with its sign unchanged.
                                Text(m.quantity.toPlainString(), fontSize = 13.sp,
                                    fontWeight = FontWeight.Medium)
                            }
                        }
                    }
                }
            }
        }
    }
}
