/*
 * Renders a sales detail card: three summary tiles built from salesData.summary, a row of filter
 * chips and a list of matching sale entries. The caller owns salesDetailFilter. Chip taps write a
 * key into it. Compose reads that value during composition, so changing it recomposes this content
 * and runs the entry filter again with the new key. Only the first 30 matching entries are drawn.
 */
package com.evrabex.app.ui.report

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evrabex.app.data.remote.dto.ReportSalesDataDto
import com.evrabex.app.ui.theme.BorderColor
import com.evrabex.app.ui.theme.BrandOrange
import com.evrabex.app.ui.theme.TextDark
import com.evrabex.app.ui.theme.TextLight
import com.evrabex.app.ui.theme.TextMuted

/**
 * The ColumnScope receiver means this can only be called from inside a Column's content lambda.
 */
@Composable
internal fun ColumnScope.DashboardSalesCardContent(
    salesData: ReportSalesDataDto,
    salesDetailFilter: MutableState<String>,
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text("বিক্রির বিস্তারিত তালিকা (POS ও খাতা)", color = TextDark, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                            // Each of the three tiles has weight(1f), so they
                                            // split the row width equally after the two 8dp gaps.
                                            Column(
                                                modifier = Modifier
                                                    .weight(1f)
                                                    .background(Color(0xFFECFDF5), RoundedCornerShape(10.dp))
                                                    .padding(8.dp)
                                            ) {
                                                Text("নগদ বিক্রি", color = Color(0xFF047857), fontSize = 10.sp)
                                                // toInt() truncates toward zero, so a total of
                                                // 1234.99 shows as 1234. Every amount in this card
                                                // is shown the same way.
                                                Text("৳${salesData.summary.totalPaid.toInt()}", color = Color(0xFF065F46), fontSize = 13.sp, fontWeight = FontWeight.Bold)
                                            }
                                            Column(
                                                modifier = Modifier
                                                    .weight(1f)
                                                    .background(Color(0xFFFEF2F2), RoundedCornerShape(10.dp))
                                                    .padding(8.dp)
                                            ) {
                                                Text("বাকিতে বিক্রি", color = Color(0xFFB91C1C), fontSize = 10.sp)
                                                Text("৳${salesData.summary.totalDue.toInt()}", color = Color(0xFF991B1B), fontSize = 13.sp, fontWeight = FontWeight.Bold)
                                            }
                                            Column(
                                                modifier = Modifier
                                                    .weight(1f)
                                                    .background(Color(0xFFFFF7ED), RoundedCornerShape(10.dp))
                                                    .padding(8.dp)
                                            ) {
                                                Text("মোট বিক্রি", color = BrandOrange, fontSize = 10.sp)
                                                Text("৳${salesData.summary.totalSales.toInt()}", color = TextDark, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                                            }
                                        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The first value of each pair is the key stored in salesDetailFilter and matched by
            // the filter below; the second is the chip text. A chip is selected only when the
            // stored value equals its key, so any other stored value leaves no chip selected.
            listOf("ALL" to "সব", "CASH" to "নগদ", "DUE" to "বাকি").forEach { (k, label) ->
                FilterChip(selected = salesDetailFilter.value == k, onClick = { salesDetailFilter.value = k }, label = { Text(label) }, colors = FilterChipDefaults.filterChipColors(selectedContainerColor = BrandOrange.copy(alpha = 0.15f), selectedLabelColor = BrandOrange))
            }
        }
        // CASH keeps entries with a positive paid amount, and DUE keeps entries with a positive
        // due amount. A partly paid sale, such as paid 300 and due 200, therefore shows under
        // both. An entry with both amounts at zero shows only in the else branch, which covers ALL
        // and any unrecognised key.
        val filteredDetails = salesData.entries.filter { item ->
            when (salesDetailFilter.value) {
                "CASH" -> item.paidAmount > 0.0
                "DUE" -> item.dueAmount > 0.0
                else -> true
            }
        }
        // This message shows both when entries is empty and when no entry matches the current
        // filter.
        if (filteredDetails.isEmpty()) {
            Text("এই ফিল্টারে কোনো বিক্রি পাওয়া যায়নি", color = TextMuted, fontSize = 12.sp)
        } else {
            // Only the first 30 matches in list order are drawn, and nothing indicates that more
            // exist.
            filteredDetails.take(30).forEachIndexed { index, item ->
                if (index > 0) {
                    HorizontalDivider(color = BorderColor)
                }
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        // The source must equal "POS" exactly; any other value, including a
                        // different case, gets the second label.
                        Text(
                            "${item.reference} (${if (item.source == "POS") "POS" else "খাতা"})",
                            color = TextDark,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        Text("মোট: ৳${item.totalAmount.toInt()}", color = TextDark, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                    // customerName is nullable; a null, empty or whitespace-only name skips this
                    // line.
                    if (!item.customerName.isNullOrBlank()) {
                        Text("কাস্টমার: ${item.customerName}", color = TextMuted, fontSize = 11.sp)
                    }
                    // An empty or whitespace-only items summary skips this line.
                    if (item.itemsSummary.isNotBlank()) {
                        Text("পণ্য: ${item.itemsSummary}", color = TextMuted, fontSize = 11.sp)
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text("নগদ: ৳${item.paidAmount.toInt()}", color = Color(0xFF047857), fontSize = 11.sp)
                        Text("বাকি: ৳${item.dueAmount.toInt()}", color = Color(0xFFB91C1C), fontSize = 11.sp)
                        // take(10) keeps at most ten characters, so a value that starts with a
                        // yyyy-MM-dd date shows only that date part, and a shorter string shows in
                        // full.
                        Text(item.date.take(10), color = TextLight, fontSize = 10.sp)
                    }
                }
            }
        }
    }
}
