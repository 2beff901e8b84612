/*
 * Shows the stock of the selected branch, with the item list or grid filtered and sorted on the
 * device, a movement log tab, and a dialog that posts stock-in or adjustment requests to
 * InventoryViewModel. State flows one way: the screen reads InventoryUiState and sends every
 * change back to the view model. The one exception is actionTarget, which holds local state for
 * the open dialog. A success message closes that dialog, shows a snackbar and then clears the view
 * model's messages. The scan and search area comes from InventoryScreenAnimatedContent, which
 * reports unknown barcodes through a shared mutable state. The internal chip and stat-card
 * composables at the end do not use this screen's state.
 */
package com.evrabex.app.ui.inventory

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.ViewList
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evrabex.app.domain.model.InventoryItem
import com.evrabex.app.ui.components.AppNavTab
import com.evrabex.app.ui.components.BebshaBottomNavBar
import com.evrabex.app.ui.components.ChoiceChips
import com.evrabex.app.ui.components.ErrorBanner
import com.evrabex.app.ui.components.formatIsoDate
import com.evrabex.app.ui.theme.BadgeGreenText
import com.evrabex.app.ui.theme.BadgeRedText
import com.evrabex.app.ui.theme.BgCard
import com.evrabex.app.ui.theme.BorderColor
import com.evrabex.app.ui.theme.BrandBrownBtn
import com.evrabex.app.ui.theme.BrandOrange
import com.evrabex.app.ui.theme.GoldAccent
import com.evrabex.app.ui.theme.SurfaceWarm
import com.evrabex.app.ui.theme.TextDark
import com.evrabex.app.ui.theme.TextMuted

/** Sort choices; the first is the state's default. */
private val SortOptions = listOf("নাম (A-Z)", "নাম (Z-A)", "স্টক (কম থেকে বেশি)", "স্টক (বেশি থেকে কম)")

/** Which stock operation the item dialog posts. */
private enum class ItemAction(val title: String) { ADJUST("স্টক সমন্বয় (+/-)"), STOCK_IN("স্টক ইন") }

@Composable
fun InventoryScreen(
    viewModel: InventoryViewModel,
    onBack: () -> Unit,
    onHomeReset: () -> Unit,
    onPosClick: () -> Unit,
    onReportsClick: () -> Unit,
    onHomeClick: () -> Unit,
    onProductScanResult: (String) -> Unit,
    onNotificationsClick: () -> Unit,
) {
    // The State object itself, not just its value, is handed to the body below, so the remembered
    // body can still read later updates.
    val state = viewModel.uiState.collectAsState()
    val ui = state.value
    val context = LocalContext.current
    val snackbarHost = remember { SnackbarHostState() }
    // Written by the scan in InventoryScreenAnimatedContent when no product has the code.
    val scannedNotFoundBarcode = remember { mutableStateOf<String?>(null) }
    // A null code is passed on as an empty string.
    val onNavigateToAddProduct: (String?) -> Unit = remember(onProductScanResult) { { code -> onProductScanResult(code.orEmpty()) } }
    // Built once for each view model and context pair, not on every recomposition.
    val body = remember(viewModel, context) {
        InventoryScreenAnimatedContent(onNavigateToAddProduct, state, viewModel, context, scannedNotFoundBarcode)
    }
    // A non-null pair opens StockActionDialog for that item; setting it back to null closes the
    // dialog.
    var actionTarget by remember { mutableStateOf<Pair<ItemAction, InventoryItem>?>(null) }

    // An unknown code opens Products' add dialog with that barcode.
    LaunchedEffect(scannedNotFoundBarcode.value) {
        // The value is reset to null before navigating, so scanning the same unknown code again
        // changes the key and fires once more.
        scannedNotFoundBarcode.value?.let { code ->
            scannedNotFoundBarcode.value = null
            onProductScanResult(code)
        }
    }
    // A new success message restarts this effect. showSnackbar suspends until the snackbar goes
    // away, so clearMessages runs only after it has been shown.
    LaunchedEffect(ui.successMessage) {
        ui.successMessage?.let {
            // Closing the dialog on success is what ends a stock-in or adjustment, because
            // confirming alone does not close it.
            actionTarget = null
            snackbarHost.showSnackbar(it)
            viewModel.clearMessages()
        }
    }

    Scaffold(
        bottomBar = {
            BebshaBottomNavBar(
                currentTab = AppNavTab.INVENTORY,
                onTabSelected = { tab ->
                    when (tab) {
                        // The Home tab calls onHomeReset, while More calls onHomeClick.
                        AppNavTab.HOME -> onHomeReset()
                        AppNavTab.SALES -> onPosClick()
                        // This screen is already the inventory tab, so selecting it does nothing.
                        AppNavTab.INVENTORY -> Unit
                        AppNavTab.REPORTS -> onReportsClick()
                        AppNavTab.MORE -> onHomeClick()
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHost) },
        containerColor = SurfaceWarm,
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = TextDark) }
                    Spacer(Modifier.weight(1f))
                    IconButton(onClick = viewModel::toggleViewMode) {
                        Icon(if (ui.isGridView) Icons.Default.ViewList else Icons.Default.GridView, contentDescription = "View mode", tint = TextDark)
                    }
                    IconButton(onClick = onNotificationsClick) { Icon(Icons.Default.Notifications, contentDescription = "Notifications", tint = TextDark) }
                }
            }
            // visible is always true here, so this only wraps the body's Content in
            // AnimatedVisibility.
            item { AnimatedVisibility(visible = true) { with(body) { Content() } } }
            item {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("শাখা: ${ui.selectedBranchName}", fontSize = 12.sp, color = TextMuted)
                    // Branch chips appear only when there is a choice; with zero or one branch
                    // only the name line shows.
                    if (ui.branches.size > 1) {
                        ChoiceChips(ui.branches, ui.selectedBranch, { it.name }, viewModel::selectBranch)
                    }
                    Text("মোট স্টক: ${formatQty(ui.totalStockQuantity)}", fontSize = 12.sp, color = TextMuted)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The chosen label string is stored as is, and visibleItems matches it
                        // against SortOptions by position, so these labels and that lookup must
                        // stay in step.
                        SortOptions.forEach { option ->
                            FilterChip(
                                selected = ui.selectedSort == option,
                                onClick = { viewModel.setSort(option) },
                                label = { Text(option, fontSize = 10.sp) },
                            )
                        }
                    }
                    ui.errorMessage?.let { ErrorBanner(message = it) }
                    // The index comes from the enum's ordinal, so these two tabs must stay in the
                    // same order as InventoryTab.
                    TabRow(selectedTabIndex = ui.selectedTab.ordinal, containerColor = SurfaceWarm) {
                        Tab(selected = ui.selectedTab == InventoryTab.CURRENT_STOCK, onClick = { viewModel.selectTab(InventoryTab.CURRENT_STOCK) }, text = { Text("বর্তমান স্টক") })
                        Tab(selected = ui.selectedTab == InventoryTab.MOVEMENT_LOG, onClick = { viewModel.selectTab(InventoryTab.MOVEMENT_LOG) }, text = { Text("স্টক মুভমেন্ট") })
                    }
                    if (ui.isLoading) CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp, color = BrandOrange)
                }
            }
            if (ui.selectedTab == InventoryTab.CURRENT_STOCK) {
                // Filtering and sorting run again on every recomposition of this list.
                val shown = visibleItems(ui)
                // The empty message waits until loading ends, so it does not flash before the
                // first items arrive.
                if (shown.isEmpty() && !ui.isLoading) item { Text("কোনো পণ্য পাওয়া যায়নি", color = TextMuted, fontSize = 13.sp) }
                if (ui.isGridView) {
                    // The grid puts two items in each row: 5 items make 3 rows, and the last row's
                    // spacer keeps its single card at half width. Rows have no key.
                    items(shown.chunked(2)) { pair ->
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            pair.forEach { item -> StockItemCard(item, Modifier.weight(1f)) { actionTarget = it to item } }
                            if (pair.size == 1) Spacer(Modifier.weight(1f))
                        }
                    }
                } else {
                    // Keys are item ids, so ids must be unique within the shown list or the lazy
                    // list fails.
                    items(shown, key = { it.id }) { item -> StockItemCard(item, Modifier.fillMaxWidth()) { actionTarget = it to item } }
                }
            } else {
                if (ui.movements.isEmpty()) item { Text("কোনো মুভমেন্ট নেই", color = TextMuted, fontSize = 13.sp) }
                // Movements are listed as the state holds them; no filter or sort from the stock
                // tab applies here.
                items(ui.movements, key = { it.id }) { m ->
                    Card(modifier = Modifier.fillMaxWidth()) {
                        Row(modifier = Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(m.productName, fontWeight = FontWeight.SemiBold, color = TextDark, fontSize = 13.sp)
                                Text(
                                    listOfNotNull(m.movementType, m.branchName, m.reason, m.userName, m.createdAt?.let { formatIsoDate(it) }).joinToString(" · "),
                                    fontSize = 11.sp,
                                    color = TextMuted,
                                )
                            }
                            // Only positive values get a plus because formatQty already puts the
                            // minus on negative ones; zero shows plainly in green.
                            Text(
                                (if (m.quantity > 0) "+" else "") + formatQty(m.quantity),
                                fontWeight = FontWeight.Bold,
                                color = if (m.quantity < 0) BadgeRedText else BadgeGreenText,
                            )
                        }
                    }
                }
            }
        }
    }

    // The dialog shares isAdjusting and errorMessage with the whole screen, so an error appears
    // both in the banner above and inside the dialog.
    actionTarget?.let { (action, item) ->
        StockActionDialog(
            action = action,
            item = item,
            isWorking = ui.isAdjusting,
            errorMessage = ui.errorMessage,
            onDismiss = { actionTarget = null },
            onConfirm = { qty, text ->
                when (action) {
                    // The product and branch ids come from the card that opened the dialog, not
                    // from the selected branch.
                    ItemAction.ADJUST -> viewModel.adjustStock(item.productId, item.branchId, qty, text)
                    ItemAction.STOCK_IN -> viewModel.stockIn(item.productId, item.branchId, qty, text)
                }
            },
        )
    }
}

/** The items after the stock filter and category chip, in the chosen order. */
private fun visibleItems(ui: InventoryUiState): List<InventoryItem> {
    // With minStock 5: a quantity of 6 is in stock, 5 or 0.5 is low, and 0 or -1 is out of stock.
    // A quantity of 0 is never low because low needs more than zero.
    val filtered = ui.items.filter { item ->
        val byStock = when (ui.stockFilter) {
            StockFilter.ALL -> true
            StockFilter.IN_STOCK -> item.quantity > item.minStock
            StockFilter.LOW_STOCK -> item.quantity > 0.0 && item.quantity <= item.minStock
            StockFilter.OUT_OF_STOCK -> item.quantity <= 0.0
        }
        // A null category means every category; otherwise the names must match exactly, including
        // case.
        byStock && (ui.selectedCategory == null || item.categoryName == ui.selectedCategory)
    }
    // Names are compared in lower case, so case does not change the order. An unrecognised sort
    // label, like the first option, falls back to A to Z.
    return when (ui.selectedSort) {
        SortOptions[1] -> filtered.sortedByDescending { it.productName.lowercase() }
        SortOptions[2] -> filtered.sortedBy { it.quantity }
        SortOptions[3] -> filtered.sortedByDescending { it.quantity }
        else -> filtered.sortedBy { it.productName.lowercase() }
    }
}

/**
 * Whole numbers drop the decimal: 3.0 shows as "3" and 2.5 as "2.5".
 */
private fun formatQty(q: Double): String = if (q % 1.0 == 0.0) q.toLong().toString() else q.toString()

@Composable
private fun StockItemCard(item: InventoryItem, modifier: Modifier, onAction: (ItemAction) -> Unit) {
    // These thresholds match the stock filters in visibleItems, so a card's badge agrees with the
    // filter that lists it.
    val (badge, badgeColor) = when {
        item.quantity <= 0.0 -> "স্টক শেষ" to BadgeRedText
        item.quantity <= item.minStock -> "কম স্টক" to GoldAccent
        else -> "স্টকে আছে" to BadgeGreenText
    }
    Card(modifier = modifier) {
        Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(item.productName, modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold, color = TextDark, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(badge, color = badgeColor, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            }
            Text(listOfNotNull(item.sku, item.categoryName, item.branchName).joinToString(" · "), fontSize = 11.sp, color = TextMuted, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The price is printed with its own toString and has no rounding or thousands
            // separators.
            Text("${formatQty(item.quantity)} ${item.unit} · ৳${item.sellingPrice}", fontSize = 12.sp, color = TextDark, fontWeight = FontWeight.Bold)
            Row {
                // The card reports only the action; the caller pairs it with the item to open the
                // dialog.
                TextButton(onClick = { onAction(ItemAction.STOCK_IN) }) { Text("স্টক ইন", fontSize = 11.sp) }
                TextButton(onClick = { onAction(ItemAction.ADJUST) }) { Text("সমন্বয়", fontSize = 11.sp) }
            }
        }
    }
}

@Composable
private fun StockActionDialog(
    action: ItemAction,
    item: InventoryItem,
    isWorking: Boolean,
    errorMessage: String?,
    onDismiss: () -> Unit,
    onConfirm: (Double, String) -> Unit,
) {
    // Both fields start empty each time the dialog enters composition, because it leaves
    // composition whenever actionTarget becomes null.
    var qtyText by remember { mutableStateOf("") }
    var text by remember { mutableStateOf("") }
    // Parsed on every recomposition. Signed input such as "-3" or "+5" parses, while a blank field
    // or "1,5" gives null and keeps Save disabled.
    val qty = qtyText.toDoubleOrNull()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(action.title, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("${item.productName} — বর্তমান: ${formatQty(item.quantity)} ${item.unit}", fontSize = 13.sp)
                OutlinedTextField(
                    value = qtyText,
                    onValueChange = { qtyText = it },
                    label = { Text(if (action == ItemAction.ADJUST) "পরিমাণ (+ বা -)" else "পরিমাণ") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    label = { Text(if (action == ItemAction.ADJUST) "কারণ" else "নোট") },
                    singleLine = true,
                )
                // Shows the same errorMessage that the screen's banner shows.
                errorMessage?.let { Text(it, color = BadgeRedText, fontSize = 12.sp) }
            }
        },
        confirmButton = {
            TextButton(onClick = { qty?.let { onConfirm(it, text) } }, enabled = qty != null && !isWorking) {
                if (isWorking) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp) else Text("সংরক্ষণ করুন")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("বাতিল") } },
    )
}

/** A small stat card of the header row: label, value and a trend line. */
@Composable
internal fun TopStatMiniCard(
    label: String,
    value: String,
    trend: String,
    trendColor: Color,
    bgColor: Color,
    iconTint: Color,
    modifier: Modifier = Modifier,
) {
    // clip comes before background so the fill has rounded corners, and the border is drawn with
    // the same shape; padding comes last, so it spaces the content inside the border.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(BgCard)
            .border(1.dp, BorderColor, RoundedCornerShape(10.dp))
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // The icon is drawn as a small tinted dot centred on a coloured square tile.
        Box(modifier = Modifier.size(18.dp).clip(RoundedCornerShape(5.dp)).background(bgColor), contentAlignment = Alignment.Center) {
            Box(modifier = Modifier.size(6.dp).clip(RoundedCornerShape(3.dp)).background(iconTint))
        }
        Text(label, fontSize = 9.sp, color = TextMuted, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(value, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = TextDark)
        Text(trend, fontSize = 9.sp, color = trendColor)
    }
}

/** A stock-level filter chip with an icon. */
@Composable
internal fun StatusFilterChip(text: String, icon: ImageVector, isSelected: Boolean, onClick: () -> Unit) {
    // clickable comes after clip, so the press ripple stays inside the rounded shape, and before
    // padding, so the whole padded chip responds to taps.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(if (isSelected) BrandBrownBtn else BgCard)
            .border(1.dp, if (isSelected) BrandBrownBtn else BorderColor, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no description because the text beside it labels the chip.
        Icon(icon, contentDescription = null, tint = if (isSelected) Color.White else TextDark, modifier = Modifier.size(14.dp))
        Spacer(Modifier.width(4.dp))
        Text(text, fontSize = 11.sp, color = if (isSelected) Color.White else TextDark, fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal)
    }
}

/** A category filter chip with a leading emoji. */
@Composable
internal fun CategoryChip(text: String, emoji: String, isSelected: Boolean, onClick: () -> Unit) {
    // A selected chip gets a pale orange fill, an orange border and bold orange text; an
    // unselected chip uses the card colours.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(if (isSelected) BrandOrange.copy(alpha = 0.15f) else BgCard)
            .border(1.dp, if (isSelected) BrandOrange else BorderColor, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(emoji, fontSize = 11.sp)
        Spacer(Modifier.width(4.dp))
        Text(text, fontSize = 11.sp, color = if (isSelected) BrandOrange else TextDark, fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal)
    }
}
