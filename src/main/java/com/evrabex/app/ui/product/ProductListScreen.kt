/*
 * Lists products with a search field and opens one dialog that both adds new products and edits
 * existing ones. The screen reads two ProductViewModel flows: uiState holds the search text, the
 * flags, the messages and every form field, and products holds the list. Every form edit goes back
 * through onProductFieldChanged with one named argument. Whether the dialog shows depends only on
 * isAddProductDialogVisible. Success messages appear once as a snackbar and are then cleared.
 * Errors show on the list, or inside the dialog while it is open. The costs in section C stay in
 * dialog-local state and are never handed to saveProduct.
 */
package com.evrabex.app.ui.product

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.evrabex.app.ui.components.AppNavTab
import com.evrabex.app.ui.components.BebshaBottomNavBar
import com.evrabex.app.ui.components.EmptyStateView
import com.evrabex.app.ui.components.ErrorBanner
import com.evrabex.app.ui.components.FormField
import com.evrabex.app.ui.theme.GoldAccent
import com.evrabex.app.ui.theme.Slate500
import com.evrabex.app.ui.theme.Slate800

/** Units offered by the unit menu as (value, description); "" opens the free-text unit field. */
private val StandardUnitOptions = listOf(
    "pcs" to "Pieces (pcs)",
    "kg" to "Kilogram (kg)",
    "g" to "Gram (g)",
    "ltr" to "Litre (ltr)",
    "ml" to "Millilitre (ml)",
    "box" to "Box",
    "dozen" to "Dozen",
    "" to "Custom unit…",
)

/** Quick-add names of section C; their default allocation methods live in CostConfigurationSection. */
private val StandardCostPresets = listOf(
    "Storage & Shared Overhead",
    "Delivery Subsidy / Shipping",
    "Advertising (FB/Insta/Google)",
    "Payment Gateway / COD Fee",
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProductListScreen(
    viewModel: ProductViewModel,
    onBack: () -> Unit,
    onHomeReset: () -> Unit,
    onPos: () -> Unit,
    onInventory: () -> Unit,
    onReports: () -> Unit,
    onHome: () -> Unit,
) {
    // Both flows are collected with the lifecycle, so collection pauses while the screen is
    // stopped; products is separate from uiState, so the list and the form state update
    // independently.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val products by viewModel.products.collectAsStateWithLifecycle()
    // Remembered so the same host survives recomposition; recreating it would drop a snackbar that
    // is showing.
    val snackbarHost = remember { SnackbarHostState() }

    // Keyed on the message: when it becomes non-null the snackbar shows, showSnackbar suspends
    // until it is dismissed or times out, and only then is the message cleared. If a different
    // message arrives meanwhile, the effect restarts with the new one; the change back to null
    // re-runs the effect but does nothing.
    LaunchedEffect(uiState.successMessage) {
        uiState.successMessage?.let {
            snackbarHost.showSnackbar(it)
            viewModel.clearSuccessMessage()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("পণ্য তালিকা", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                },
                actions = {
                    IconButton(onClick = { viewModel.refresh() }) { Icon(Icons.Default.Refresh, contentDescription = "Refresh") }
                },
            )
        },
        bottomBar = {
            BebshaBottomNavBar(
                currentTab = AppNavTab.INVENTORY,
                onTabSelected = { tab ->
                    when (tab) {
                        // HOME calls onHomeReset while MORE calls onHome; selecting INVENTORY, the
                        // current tab, still calls onInventory.
                        AppNavTab.HOME -> onHomeReset()
                        AppNavTab.SALES -> onPos()
                        AppNavTab.INVENTORY -> onInventory()
                        AppNavTab.REPORTS -> onReports()
                        AppNavTab.MORE -> onHome()
                    }
                },
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { viewModel.showAddProductDialog() }) {
                Icon(Icons.Default.Add, contentDescription = "নতুন পণ্য")
            }
        },
        snackbarHost = { SnackbarHost(snackbarHost) },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each keystroke goes to onSearchQueryChanged; the cards below come from the products
            // flow, not from any filtering done here.
            FormField(value = uiState.searchQuery, onValueChange = viewModel::onSearchQueryChanged, label = "নাম, SKU বা বারকোড")
            // While the dialog is open its own banner shows the same errorMessage, so hiding this
            // one keeps the error from appearing twice.
            if (!uiState.isAddProductDialogVisible) {
                uiState.errorMessage?.let { ErrorBanner(message = it) }
            }
            // A small spinner above the list during a refresh; the current list stays visible
            // under it.
            if (uiState.isRefreshing) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp).align(Alignment.CenterHorizontally), strokeWidth = 2.dp)
            }
            if (products.isEmpty()) {
                EmptyStateView(message = "কোনো পণ্য নেই")
            } else {
                // The 80 dp bottom padding lets the last card scroll clear of the floating add
                // button.
                LazyColumn(
                    contentPadding = PaddingValues(bottom = 80.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Keys are product ids, so cards keep their identity when the list reorders;
                    // Compose rejects two items with the same key, so ids must be unique.
                    items(products, key = { it.id }) { product ->
                        Card(modifier = Modifier.fillMaxWidth().clickable { viewModel.showEditProductDialog(product) }) {
                            Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(product.name, fontWeight = FontWeight.SemiBold)
                                    // Null parts are dropped before joining: sku "A1", barcode
                                    // null and category "Rice" give "A1 · Rice", and all three
                                    // null give an empty line.
                                    Text(
                                        listOfNotNull(product.sku, product.barcode, product.categoryName).joinToString(" · "),
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                                // Price and unit are printed as they stand, with the taka sign
                                // before the price.
                                Text("৳${product.sellingPrice} / ${product.unit}", fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            }
        }
    }

    // The dialog is composed after the Scaffold and opens in its own window while the flag is set;
    // when the flag clears it leaves composition and loses its remembered state.
    if (uiState.isAddProductDialogVisible) {
        ProductFormDialog(viewModel = viewModel, uiState = uiState)
    }
}

/**
 * The add/edit dialog: section A (AddProductPageContent), the price, tax and status fields the
 * ViewModel holds, and section C (CostConfigurationSection), whose costs are planning only.
 */
@Composable
private fun ProductFormDialog(viewModel: ProductViewModel, uiState: ProductUiState) {
    // The context is only forwarded to section A.
    val context = LocalContext.current
    // The menu flags and cost states below are remembered inside the dialog, so each opening
    // starts with the menus closed, no cost items and the method "Per Unit".
    val categoryExpanded = remember { mutableStateOf(false) }
    val unitExpanded = remember { mutableStateOf(false) }
    // The section C cost list lives only here and is never passed to saveProduct, so it is lost
    // when the dialog closes.
    val costItems = remember { mutableStateOf(listOf<SellingCostItem>()) }
    val customExpenseName = remember { mutableStateOf("") }
    val customExpenseMethod = remember { mutableStateOf("Per Unit") }
    val customExpenseMethodExpanded = remember { mutableStateOf(false) }

    // The blank-valued custom entry is filtered out, so only the seven named units count as
    // standard.
    val standardUnitValues = StandardUnitOptions.map { it.first }.filter { it.isNotEmpty() }
    // Any unit outside that list is custom: "kg" is standard, while "bag" makes isCustomUnit true
    // and makes selectedUnitLabel fall back to "Custom unit…".
    val isCustomUnit = uiState.newProductUnit !in standardUnitValues
    val selectedUnitLabel = StandardUnitOptions.firstOrNull { it.first == uiState.newProductUnit && it.first.isNotEmpty() }?.second
        ?: "Custom unit…"
    // Falls back to "No category" when nothing is selected or when the selected id is not among
    // the loaded categories, for example while they are still loading.
    val selectedCategoryName = uiState.categories.firstOrNull { it.id == uiState.selectedCategoryId }?.name ?: "No category"

    // Tapping outside or pressing back dismisses through the view model, so the visibility flag in
    // state stays the only thing that decides whether the dialog shows.
    Dialog(
        onDismissRequest = viewModel::dismissAddProductDialog,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // Platform default width is turned off above, so this surface can span the screen, less 12
        // dp on each side.
        Surface(modifier = Modifier.fillMaxWidth().padding(12.dp), shape = MaterialTheme.shapes.large) {
            // The whole form scrolls as one column, because its three sections together can be
            // taller than the window.
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                // A non-null editing id switches the title between edit and new.
                Text(
                    if (uiState.editingProductId != null) "পণ্য সম্পাদনা" else "নতুন পণ্য",
                    modifier = Modifier.padding(start = 14.dp, top = 14.dp),
                    fontWeight = FontWeight.Bold,
                    fontSize = 18.sp,
                )
                // Section A receives the holders for its menus directly and reports each field
                // change back through onProductFieldChanged with a single named argument.
                AddProductPageContent(
                    primaryAmber = GoldAccent,
                    textMutedColor = Slate500,
                    uiState = uiState,
                    onNameChange = { viewModel.onProductFieldChanged(name = it) },
                    textPrimary = Slate800,
                    onSkuChange = { viewModel.onProductFieldChanged(sku = it) },
                    onBarcodeChange = { viewModel.onProductFieldChanged(barcode = it) },
                    context = context,
                    selectedCategoryName = selectedCategoryName,
                    categoryExpanded = categoryExpanded,
                    onCategorySelected = { viewModel.onProductFieldChanged(categoryId = it) },
                    onBrandChange = { viewModel.onProductFieldChanged(brand = it) },
                    isCustomUnit = isCustomUnit,
                    onUnitChange = { viewModel.onProductFieldChanged(unit = it) },
                    selectedUnitLabel = selectedUnitLabel,
                    unitExpanded = unitExpanded,
                    standardUnitOptions = StandardUnitOptions,
                    onMinStockChange = { viewModel.onProductFieldChanged(minStock = it) },
                )
                if (uiState.isLoadingCategories) {
                    Text("ক্যাটাগরি লোড হচ্ছে…", modifier = Modifier.padding(horizontal = 14.dp), color = Slate500, fontSize = 11.sp)
                }
                // Shown only while a category is selected; it sends the marker string "__CLEAR__"
                // as the category id, not null.
                if (uiState.selectedCategoryId != null) {
                    TextButton(onClick = { viewModel.onProductFieldChanged(categoryId = "__CLEAR__") }, modifier = Modifier.padding(horizontal = 6.dp)) {
                        Text("ক্যাটাগরি সরান", fontSize = 12.sp)
                    }
                }
                HorizontalDivider()
                Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("SECTION B: PRICE, TAX AND STATUS", color = Slate800, fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Prices and tax are kept in state as the typed text; the decimal keyboard
                        // only suggests digits and does not stop other text from being pasted.
                        OutlinedTextField(
                            value = uiState.newProductPurchasePrice,
                            onValueChange = { viewModel.onProductFieldChanged(purchasePrice = it) },
                            modifier = Modifier.weight(1f),
                            label = { Text("Purchase Price (৳)") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            singleLine = true,
                        )
                        OutlinedTextField(
                            value = uiState.newProductSellingPrice,
                            onValueChange = { viewModel.onProductFieldChanged(sellingPrice = it) },
                            modifier = Modifier.weight(1f),
                            label = { Text("Selling Price (৳)") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            singleLine = true,
                        )
                    }
                    OutlinedTextField(
                        value = uiState.newProductTaxRate,
                        onValueChange = { viewModel.onProductFieldChanged(taxRate = it) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Tax Rate (%)") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        singleLine = true,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Exactly two status chips are offered; a status in state that matches
                        // neither string leaves both chips unselected.
                        listOf("ACTIVE", "DISCONTINUED").forEach { status ->
                            FilterChip(
                                selected = uiState.newProductStatus == status,
                                onClick = { viewModel.onProductFieldChanged(status = status) },
                                label = { Text(status) },
                            )
                        }
                    }
                }
                HorizontalDivider()
                // Section C reads and writes the remembered states directly, and nothing from it
                // reaches the view model.
                CostConfigurationSection(
                    primaryAmber = GoldAccent,
                    textMutedColor = Slate500,
                    standardCostPresets = StandardCostPresets,
                    costItems = costItems,
                    textPrimary = Slate800,
                    customExpenseName = customExpenseName,
                    customExpenseMethod = customExpenseMethod,
                    customExpenseMethodExpanded = customExpenseMethodExpanded,
                )
                // The dialog's own error banner, which takes the place of the list banner hidden
                // while the dialog is open.
                uiState.errorMessage?.let { ErrorBanner(message = it, modifier = Modifier.padding(horizontal = 14.dp)) }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(14.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                ) {
                    TextButton(onClick = viewModel::dismissAddProductDialog) { Text("বাতিল") }
                    // Disabled while a save is in flight, so repeated taps cannot start a second
                    // save; during that time a spinner replaces the label.
                    Button(onClick = viewModel::saveProduct, enabled = !uiState.isSavingProduct) {
                        if (uiState.isSavingProduct) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp, color = Color.White)
                        else Text("সংরক্ষণ করুন")
                    }
                }
            }
        }
    }
}

/**
 * Placeholder texts for the section A fields, all at 12 sp; they are internal, so other files in
 * the module can show them.
 */
@Composable
internal fun productNamePlaceholder() = Text("e.g. Miniket Rice 5kg", fontSize = 12.sp)

@Composable
internal fun productSkuPlaceholder() = Text("e.g. SKU-100245", fontSize = 12.sp)

@Composable
internal fun productBarcodePlaceholder() = Text("Scan or type the barcode", fontSize = 12.sp)

@Composable
internal fun productBrandPlaceholder() = Text("e.g. ACI, Pran", fontSize = 12.sp)

@Composable
internal fun productUnitPlaceholder() = Text("Type a custom unit, e.g. bag", fontSize = 12.sp)

@Composable
internal fun productMinStockPlaceholder() = Text("0", fontSize = 12.sp)
