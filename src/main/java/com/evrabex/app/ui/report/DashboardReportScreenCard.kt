/*
 * Renders a summary card as a ColumnScope composable lambda: a header row with an icon and a
 * title, then five SummaryRow lines filled from the report state. Every value is read through
 * state.value inside the composition, so the card shows the latest ReportUiState whenever the
 * caller's State changes, without fresh data being passed in. The count rows get a suffix appended
 * and the percent row gets a percent sign. Only the low-stock row chooses its colour from the
 * data.
 */
package com.evrabex.app.ui.report

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evrabex.app.ui.theme.BrandOrange
import com.evrabex.app.ui.theme.GreenGrowth
import com.evrabex.app.ui.theme.TextDark

/**
 * The receiver is ColumnScope, so this lambda must be invoked from inside a Column-scoped
 * container. It is handed the State wrapper rather than a snapshot so that reads happen during
 * composition and recompose on change.
 */
internal val cardContent:
    @Composable
    androidx.compose.foundation.layout.ColumnScope.(state: State<ReportUiState>) -> Unit =
        { state ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Card Header
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A null contentDescription marks the icon as decorative, because the title
                    // text beside it already says what the card is.
                    Icon(
                        imageVector = Icons.Outlined.Inventory2,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = BrandOrange,
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    Text(
                        text = "পণ্য ও স্টক সারসংক্ষেপ",
                        color = TextDark,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }

                // This 10.dp gap is the only separation between the header and the first stat row.
                Spacer(modifier = Modifier.height(10.dp))

                // Stats Rows
                SummaryRow(
                    "মোট পণ্য সংখ্যা",
                    state.value.totalProductsFormatted + " টি",
                )
                SummaryRow(
                    "মোট ক্যাটাগরি",
                    state.value.totalCategoriesFormatted + " টি",
                )
                // The inventory value arrives preformatted, so nothing is appended here. No
                // valueColor is passed, which leaves this row's colour to SummaryRow's default.
                SummaryRow(
                    "মজুদ মূল্য",
                    state.value.estimatedInventoryFormatted,
                    isPositive = true,
                )
                // The colour threshold is a plain comparison with zero. For example, a count of 3
                // shows in red, while 0, or any negative value, falls to the else branch and shows
                // in GreenGrowth.
                SummaryRow(
                    "লো-স্টক পণ্য",
                    state.value.lowStockCount.toString() + " টি",
                    isPositive = true,
                    valueColor = if (state.value.lowStockCount > 0) {
                        Color.Red
                    } else {
                        GreenGrowth
                    },
                )
                // inStockPercent is turned into text with toString, so no rounding or number
                // formatting is applied here. The value is always coloured GreenGrowth, whatever
                // it is.
                SummaryRow(
                    "ইন-স্টক রেট",
                    state.value.inStockPercent.toString() + "%",
                    isPositive = true,
                    valueColor = GreenGrowth,
                )
            }
        }
