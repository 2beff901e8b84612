/*
 * Draws the top of the inventory screen: a title with import and add-product buttons, four
 * stock-count cards, stock-filter chips, a search bar with a barcode scanner, and category chips.
 * Every shown value is read from the InventoryUiState in state during composition, so any change
 * to that state recomposes the parts that read it. User actions leave the class in three ways:
 * filter, search and category changes go to InventoryViewModel, the add button calls
 * onNavigateToAddProduct, and an unknown scanned code is written into scannedNotFoundBarcode. The
 * class keeps no state of its own.
 */
package com.evrabex.app.ui.inventory

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evrabex.app.util.BarcodeScannerHelper
import com.evrabex.app.ui.theme.BadgeGreenText
import com.evrabex.app.ui.theme.BadgeRedText
import com.evrabex.app.ui.theme.BgCard
import com.evrabex.app.ui.theme.BorderColor
import com.evrabex.app.ui.theme.BrandBrownBtn
import com.evrabex.app.ui.theme.BrandDarkBrown
import com.evrabex.app.ui.theme.BrandOrange
import com.evrabex.app.ui.theme.TextDark
import com.evrabex.app.ui.theme.TextLight
import com.evrabex.app.ui.theme.TextMuted

/**
 * Bundles the callbacks and state handles that Content needs, so the composable body takes no
 * parameters. onNavigateToAddProduct takes a nullable String, and the code here only ever passes
 * null to it. scannedNotFoundBarcode is a MutableState held by whoever builds this class. Writing
 * to it is the only way this class reports a scanned code that matched nothing.
 */
internal class InventoryScreenAnimatedContent(
    private val onNavigateToAddProduct: (String?) -> Unit,
    private val state: State<InventoryUiState>,
    private val viewModel: InventoryViewModel,
    private val context: Context,
    private val scannedNotFoundBarcode: MutableState<String?>,
) {
    /**
     * Stacks five sections top to bottom with 10dp gaps. Because it is an extension on
     * AnimatedVisibilityScope, it can only be called where such a scope is the receiver. It reads
     * state.value directly instead of taking a snapshot, so counts, chip selection and search text
     * follow the latest UI state on each recomposition.
     */
    @Composable
    fun AnimatedVisibilityScope.Content() {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Header Row
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The weight(1f) gives the title block all the width left after the button
                    // row. A long subtitle is therefore cut short instead of pushing the buttons
                    // off screen.
                    Row(
                        modifier = Modifier.weight(1f),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        Icon(Icons.Outlined.Inventory2, contentDescription = null, tint = BrandDarkBrown, modifier = Modifier.size(26.dp))
                        Spacer(Modifier.width(8.dp))
                        Column {
                            Text(text = "ইনভেন্টরি", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = TextDark)
                            // A single line with an ellipsis keeps the header at a fixed height on
                            // narrow screens, whatever the subtitle length.
                            Text(text = "আপনার সকল পণ্য, স্টক এবং মজুদের সম্পূর্ণ নিয়ন্ত্রণ", fontSize = 10.sp, color = TextMuted, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        Row(
                            modifier = Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .background(BgCard)
                                .border(1.dp, BorderColor, RoundedCornerShape(8.dp))
                                .clickable { }
                                .padding(horizontal = 9.dp, vertical = 7.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            Icon(Icons.Default.Upload, contentDescription = null, tint = TextDark, modifier = Modifier.size(15.dp))
                            Spacer(Modifier.width(4.dp))
                            Text("ইম্পোর্ট", fontSize = 11.sp, fontWeight = FontWeight.Medium, color = TextDark)
                        }
                        // Unlike the scan path, this button hands null to the navigation callback,
                        // so nothing from the search or scanner is passed along.
                        Row(
                            modifier = Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .background(BrandBrownBtn)
                                .clickable { onNavigateToAddProduct(null) }
                                .padding(horizontal = 10.dp, vertical = 7.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            Icon(Icons.Default.Add, contentDescription = null, tint = Color.White, modifier = Modifier.size(15.dp))
                            Spacer(Modifier.width(4.dp))
                            Text("নতুন পণ্য", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = Color.White)
                        }
                    }
                }

                // Compact Stat Cards Row
                Row(
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Each of the four cards has weight 1f, so they split the row equally. For
                    // example, if the row is 360dp wide, the three 8dp gaps leave 336dp, which
                    // gives each card 84dp. Only the value argument comes from state; the trend
                    // text and the colours are fixed arguments.
                    TopStatMiniCard(
                        label = "মোট পণ্য",
                        value = state.value.totalProductCount.toString(),
                        trend = "↑ +12%",
                        trendColor = BadgeGreenText,
                        bgColor = Color(0xFFDCFCE7),
                        iconTint = Color(0xFF16A34A),
                        modifier = Modifier.weight(1f)
                    )
                    TopStatMiniCard(
                        label = "স্টকে আছে",
                        value = state.value.inStockCount.toString(),
                        trend = "↑ +8%",
                        trendColor = BadgeGreenText,
                        bgColor = Color(0xFFFEF3C7),
                        iconTint = Color(0xFFD97706),
                        modifier = Modifier.weight(1f)
                    )
                    TopStatMiniCard(
                        label = "স্টক শেষ",
                        value = state.value.outOfStockCount.toString(),
                        trend = "↓ +4%",
                        trendColor = BadgeRedText,
                        bgColor = Color(0xFFFEE2E2),
                        iconTint = Color(0xFFDC2626),
                        modifier = Modifier.weight(1f)
                    )
                    TopStatMiniCard(
                        label = "কম স্টক",
                        value = state.value.lowStockCount.toString(),
                        trend = "↓ +2%",
                        trendColor = BadgeRedText,
                        bgColor = Color(0xFFDBEAFE),
                        iconTint = Color(0xFF2563EB),
                        modifier = Modifier.weight(1f)
                    )
                }

                // Filter Chips Row
                Row(
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // This row scrolls sideways, and rememberScrollState keeps its offset across
                    // recompositions. Each chip compares the single stockFilter field with its own
                    // constant, so at most one chip is marked selected. The counts in the labels
                    // are the same fields the stat cards show.
                    StatusFilterChip(
                        text = "সব পণ্য (${state.value.totalProductCount})",
                        icon = Icons.Default.GridView,
                        isSelected = state.value.stockFilter == StockFilter.ALL,
                        onClick = { viewModel.setStockFilter(StockFilter.ALL) }
                    )
                    StatusFilterChip(
                        text = "স্টকে আছে (${state.value.inStockCount})",
                        icon = Icons.Outlined.Inventory2,
                        isSelected = state.value.stockFilter == StockFilter.IN_STOCK,
                        onClick = { viewModel.setStockFilter(StockFilter.IN_STOCK) }
                    )
                    StatusFilterChip(
                        text = "কম স্টক (${state.value.lowStockCount})",
                        icon = Icons.Outlined.Schedule,
                        isSelected = state.value.stockFilter == StockFilter.LOW_STOCK,
                        onClick = { viewModel.setStockFilter(StockFilter.LOW_STOCK) }
                    )
                    StatusFilterChip(
                        text = "স্টক শেষ (${state.value.outOfStockCount})",
                        icon = Icons.Default.WarningAmber,
                        isSelected = state.value.stockFilter == StockFilter.OUT_OF_STOCK,
                        onClick = { viewModel.setStockFilter(StockFilter.OUT_OF_STOCK) }
                    )
                }

                // Search & Filters Toolbar
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(BgCard)
                        .border(1.dp, BorderColor, RoundedCornerShape(12.dp))
                        .padding(horizontal = 12.dp, vertical = 9.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Icon(Icons.Default.Search, contentDescription = null, tint = TextLight, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp))

                    // A Box stacks its children in the same space, so the placeholder lies under
                    // the text field. The field is declared second, so it is drawn on top and
                    // receives the touches and typing.
                    Box(
                        modifier = Modifier.weight(1f)
                    ) {
                        // The placeholder shows only while searchQuery is empty. The first typed
                        // character hides it once the state update triggers a recomposition.
                        if (state.value.searchQuery.isEmpty()) {
                            Text(text = "পণ্যের নাম, SKU বা বারকোড দি\u09af\u09bc\u09c7 খুঁজুন...", fontSize = 12.sp, color = TextLight)
                        }
                        // This is a controlled field: its text always comes back from state. If
                        // onSearchChange does not write the new text into searchQuery, the field
                        // keeps showing the old text.
                        BasicTextField(
                            value = state.value.searchQuery,
                            onValueChange = { viewModel.onSearchChange(it) },
                            modifier = Modifier.fillMaxWidth(),
                            textStyle = TextStyle(fontSize = 12.sp, color = TextDark),
                            singleLine = true
                        )
                    }

                    Spacer(Modifier.width(8.dp))
                    Icon(
                        Icons.Default.QrCodeScanner,
                        contentDescription = "Scan",
                        tint = BrandOrange,
                        modifier = Modifier
                            .size(20.dp)
                            .clickable {
                                // Inside the callback, the search query is set to the scanned code
                                // before any lookup. The search bar shows the code whichever
                                // branch below runs.
                                BarcodeScannerHelper.scanBarcode(context, { barcode ->
                                    viewModel.onSearchChange(barcode)
                                    
                                    // Check if product exists with this barcode or SKU
                                    val existingProduct = state.value.allProducts.find { 
                                        // The code matches case-insensitively against either
                                        // barcode or SKU, so a scanned "ab12" finds a product
                                        // whose SKU is "AB12". state.value is read when the
                                        // callback runs, not when the icon was composed.
                                        it.barcode.equals(barcode, ignoreCase = true) || it.sku.equals(barcode, ignoreCase = true) 
                                    }
                                    
                                    // When allProducts has no match, the code checks items before
                                    // treating the barcode as unknown. Only the SKU is compared
                                    // there, not the barcode.
                                    if (existingProduct == null) {
                                        val foundInItems = state.value.items.any { it.sku.equals(barcode, ignoreCase = true) }
                                        // The code is stored in scannedNotFoundBarcode only when
                                        // neither list matches. Nothing in this class clears that
                                        // value afterwards, so it stays set until its owner
                                        // changes it.
                                        if (foundInItems) {
                                            // This is the same message as the allProducts branch,
                                            // so the user sees no difference between a match in
                                            // items and a match in allProducts.
                                            Toast.makeText(context, "পণ্য পা\u0993\u09df\u09be গেছে!", Toast.LENGTH_SHORT).show()
                                        } else {
                                            // Remember the unregistered barcode
                                            scannedNotFoundBarcode.value = barcode
                                        }
                                    } else {
                                        // This branch runs when a product in allProducts matched
                                        // by barcode or SKU. In that case scannedNotFoundBarcode
                                        // is left untouched.
                                        Toast.makeText(context, "পণ্য পা\u0993\u09df\u09be গেছে!", Toast.LENGTH_SHORT).show()
                                    }
                                })
                            }
                    )

                    Spacer(Modifier.width(10.dp))
                    Icon(Icons.Default.Tune, contentDescription = "Filters", tint = TextDark, modifier = Modifier.size(18.dp))
                }

                // Category Filter
                Row(
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // The "all" chip counts as selected whenever selectedCategory is null. Tapping
                    // it clears any category selection.
                    CategoryChip(
                        text = "সব ক্যাটাগরি",
                        emoji = "⊞",
                        isSelected = state.value.selectedCategory == null,
                        onClick = { viewModel.selectCategory(null) }
                    )
                    
                    // Dynamic categories from list or available product categories
                    val displayCategories = if (state.value.categories.isNotEmpty()) {
                        // Category records take priority over product data. distinct merges
                        // records that share a name, so two categories both named "Rice" produce
                        // one chip.
                        state.value.categories.map { it.name }.distinct()
                    } else {
                        // With no category records, the names are taken from the products instead:
                        // nulls and blank names are dropped, and repeats are removed. For example,
                        // the products' category names "Rice", null, "", "Rice" and "Oil" become
                        // the two chips "Rice" and "Oil".
                        state.value.allProducts.mapNotNull { it.categoryName }.filter { it.isNotBlank() }.distinct()
                    }
                    
                    // There is one chip per name, in list order. The selection test is an exact
                    // string match, and distinct is case-sensitive, so "rice" and "Rice" give two
                    // separate chips.
                    displayCategories.forEach { cat ->
                        val isSelected = state.value.selectedCategory == cat
                        // Tapping the chip that is already selected sends null, which switches
                        // back to all categories. Tapping any other chip replaces the selection
                        // with its name.
                        CategoryChip(
                            text = cat,
                            emoji = "🏷️",
                            isSelected = isSelected,
                            onClick = { 
                                viewModel.selectCategory(if (isSelected) null else cat)
                            }
                        )
                    }
                }
            }
    }
}
