/*
 * Shows a ledger screen with two tabs: one lists journal entries and the other lists customers. A
 * single search box filters whichever tab is open, and chips narrow entries to cash or due sales.
 * Screen state lives in MutableState holders created in HisaberKhataScreen, which reads them
 * through delegates. The holders themselves go to top-level loaders and handlers (loadAll,
 * onSaleConfirmed and the customer handlers), which write results back into them. On first
 * composition a LaunchedEffect reloads the lists and picks a branch, which a sale needs before it
 * can be submitted. Three dialogs open from flags or from the customer being edited, and each
 * reports back through callbacks.
 */
package com.evrabex.app.ui.khata

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evrabex.app.data.local.SecureStorage
import com.evrabex.app.data.remote.api.FinanceApiService
import com.evrabex.app.data.remote.api.MasterDataApiService
import com.evrabex.app.data.remote.dto.CreateCustomerRequestDto
import com.evrabex.app.data.remote.dto.CustomerDto
import com.evrabex.app.data.remote.dto.JournalEntryDto
import com.evrabex.app.data.remote.dto.LedgerAccountDto
import com.evrabex.app.data.remote.dto.ProductDto
import com.evrabex.app.domain.repository.SalesRepository
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.Dialog
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Screen palette. The internal colours are visible to the whole module, while the private ones are
 * usable only in this file.
 */
private val KhataCreamBg = Color(0xFFFAF6F0)
internal val KhataOrange = Color(0xFFD96B27)
internal val KhataTextDark = Color(0xFF1F2937)
internal val KhataTextMuted = Color(0xFF6B7280)
internal val KhataBorder = Color(0xFFE7DED3)
private val KhataGreen = Color(0xFF16A34A)
private val KhataRed = Color(0xFFDC2626)

/**
 * The opt-in covers TopAppBar, which Material3 marks as experimental.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HisaberKhataScreen(
    financeApiService: FinanceApiService,
    masterDataApiService: MasterDataApiService,
    secureStorage: SecureStorage,
    salesRepository: SalesRepository,
    onNavigateBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    val scope = rememberCoroutineScope()
    // Read once and remembered, so the organization never changes while the screen stays composed.
    // A missing id becomes an empty string, which the blank check below uses to skip the branch
    // lookup.
    val orgId = remember { secureStorage.getActiveOrganizationId().orEmpty() }
    // The active organization's default branch (else the first), as the other screens take it;
    // a sale entry needs it.
    var branchId by remember { mutableStateOf<String?>(null) }

    // Each value is kept both as a holder and as a delegated var. The holder can be passed to
    // top-level functions that assign into it, and the composable reads the same value and
    // recomposes on change.
    val isLoadingState = remember { mutableStateOf(true) }
    var isLoading by isLoadingState
    val errorMessageState = remember { mutableStateOf<String?>(null) }
    var errorMessage by errorMessageState
    val successMessageState = remember { mutableStateOf<String?>(null) }
    var successMessage by successMessageState
    val entriesState = remember { mutableStateOf<List<JournalEntryDto>>(emptyList()) }
    val entries by entriesState
    val customersState = remember { mutableStateOf<List<CustomerDto>>(emptyList()) }
    val customers by customersState
    val productsState = remember { mutableStateOf<List<ProductDto>>(emptyList()) }
    val products by productsState
    val accountsState = remember { mutableStateOf<List<LedgerAccountDto>>(emptyList()) }
    val accounts by accountsState
    var activeTab by remember { mutableIntStateOf(0) }
    var searchQuery by remember { mutableStateOf("") }
    var entryFilter by remember { mutableStateOf("ALL") }
    val showNewEntryDialogState = remember { mutableStateOf(false) }
    var showNewEntryDialog by showNewEntryDialogState
    val editingCustomerState = remember { mutableStateOf<CustomerDto?>(null) }
    val editingCustomer by editingCustomerState
    val showCreateCustomerDialogState = remember { mutableStateOf(false) }
    var showCreateCustomerDialog by showCreateCustomerDialogState

    // Passes the screen's scope, the organization and every list holder to loadAll, which fills
    // those holders. The refresh button in the toolbar calls reload() again.
    fun reload() = loadAll(
        orgId, scope, errorMessageState, isLoadingState, financeApiService, masterDataApiService,
        entriesState, customersState, productsState, accountsState
    )

    // Keyed on orgId, which is remembered and fixed, so this runs once per time the screen enters
    // composition. Entries are reloaded first, then the branch is chosen. For example, branches
    // [A, B] where only B is default gives B, and [A, C] with no default gives A. An empty list
    // leaves branchId null, and so does a failed lookup, because only onSuccess assigns it.
    LaunchedEffect(orgId) {
        reload()
        if (orgId.isNotBlank()) {
            salesRepository.getBranches(orgId).onSuccess { branches ->
                branchId = (branches.find { it.isDefault } ?: branches.firstOrNull())?.id
            }
        }
    }

    // Recomputed only when the entries, the query or the chip change.
    val filteredEntries = remember(entries, searchQuery, entryFilter) {
        entries.filter { e ->
            val desc = (e.description ?: "").plus(" ").plus(e.entryNumber)
            val matchesSearch = searchQuery.isBlank() || desc.contains(searchQuery, ignoreCase = true)
            // An entry counts as cash if its description holds the same word as the cash chip's
            // label. It also counts as cash if any line's account name contains "Cash" with a
            // positive debit; for example, a line Cash with debit 500.0 qualifies.
            val isCash = (e.description ?: "").contains("নগদ", ignoreCase = true) ||
                    e.lines.any { (it.accountName ?: "").contains("Cash", ignoreCase = true) && it.debit > 0.0 }
            // Due works the same way: the due word in the description, or a Receivable line with a
            // positive debit. One entry can match both CASH and DUE.
            val isDue = (e.description ?: "").contains("বাকি", ignoreCase = true) ||
                    e.lines.any { (it.accountName ?: "").contains("Receivable", ignoreCase = true) && it.debit > 0.0 }
            // Any value other than CASH or DUE, including ALL, keeps every entry that passes the
            // search.
            val matchesFilter = when (entryFilter) { "CASH" -> isCash; "DUE" -> isDue; else -> true }
            matchesSearch && matchesFilter
        }
    }

    // Matches the query against name, phone or address, ignoring case; a null phone or address
    // never matches a non-blank query.
    val filteredCustomers = remember(customers, searchQuery) {
        customers.filter { c ->
            searchQuery.isBlank() || c.name.contains(searchQuery, ignoreCase = true)
                    || (c.phone ?: "").contains(searchQuery, ignoreCase = true)
                    || (c.address ?: "").contains(searchQuery, ignoreCase = true)
        }
    }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        containerColor = KhataCreamBg,
        topBar = {
            TopAppBar(
                title = { Text(text = "খাতা", fontWeight = FontWeight.Bold, color = KhataTextDark) },
                navigationIcon = { Text(text = "←", fontSize = 22.sp, color = KhataTextDark, modifier = Modifier.clickable(onClick = onNavigateBack).padding(horizontal = 8.dp)) },
                actions = {
                    TextButton(onClick = { reload() }) { Text("↻", color = KhataOrange, fontSize = 18.sp) }
                    Button(
                        onClick = { showNewEntryDialog = true },
                        colors = ButtonDefaults.buttonColors(containerColor = KhataOrange),
                        shape = RoundedCornerShape(10.dp)
                    ) { Text("+ নতুন এন্ট্রি", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 12.sp) }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.White)
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Shown whenever errorMessage is non-null. Unlike the success banner, it has no close
            // control here.
            errorMessage?.let { msg -> Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp), color = Color(0xFFFEE2E2)) { Text(msg, color = Color(0xFFC62828), fontSize = 12.sp, modifier = Modifier.padding(10.dp)) } }
            successMessage?.let { msg ->
                Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp), color = Color(0xFFDCFCE7)) {
                    Row(modifier = Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(msg, color = Color(0xFF2E7D32), fontSize = 12.sp, modifier = Modifier.weight(1f))
                        // Tapping the cross clears the message, which removes the banner on the
                        // next recomposition.
                        Text("✕", color = Color(0xFF2E7D32), fontSize = 12.sp, modifier = Modifier.clickable { successMessage = null })
                    }
                }
            }

            Row(modifier = Modifier.fillMaxWidth().background(Color(0xFFEFE9E2), RoundedCornerShape(12.dp)).padding(4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Tab 0 is entries and tab 1 is customers. The counts in the labels come from the
                // unfiltered lists, so they do not shrink while searching.
                listOf("এন্ট্রি খাতা (${entries.size})", "কাস্টমার (${customers.size})").forEachIndexed { i, label ->
                    val sel = activeTab == i
                    Surface(modifier = Modifier.weight(1f).clickable { activeTab = i }, shape = RoundedCornerShape(10.dp), color = if (sel) Color.White else Color.Transparent, shadowElevation = if (sel) 1.dp else 0.dp) {
                        Box(modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp), contentAlignment = Alignment.Center) { Text(label, color = if (sel) KhataOrange else KhataTextMuted, fontSize = 12.sp, fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal) }
                    }
                }
            }

            // One query is shared by both tabs and survives a tab switch. Only the placeholder
            // text changes with the tab.
            OutlinedTextField(value = searchQuery, onValueChange = { searchQuery = it }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), colors = OutlinedTextFieldDefaults.colors(focusedContainerColor = Color.White, unfocusedContainerColor = Color.White, focusedBorderColor = KhataOrange, unfocusedBorderColor = KhataBorder), singleLine = true, leadingIcon = { Icon(Icons.Default.Search, contentDescription = null, tint = KhataTextMuted) }, placeholder = { Text(if (activeTab == 0) "এন্ট্রি খুঁজুন..." else "কাস্টমার খুঁজুন (নাম/ফোন)...", color = KhataTextMuted, fontSize = 13.sp) })

            // The keys ALL, DUE and CASH here are the only values entryFilter takes in this file,
            // and they match the when in filteredEntries.
            if (activeTab == 0) Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { listOf("ALL" to "সব", "DUE" to "বাকিতে বিক্রি", "CASH" to "নগদ বিক্রি").forEach { (key, label) -> FilterChip(selected = entryFilter == key, onClick = { entryFilter = key }, label = { Text(label, fontSize = 11.sp) }, colors = FilterChipDefaults.filterChipColors(selectedContainerColor = KhataOrange.copy(alpha = 0.15f), selectedLabelColor = KhataOrange)) } }
            else Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                OutlinedButton(onClick = { showCreateCustomerDialog = true }, shape = RoundedCornerShape(10.dp), border = BorderStroke(1.dp, KhataOrange)) {
                    Text("কাস্টমার", color = KhataOrange, fontWeight = FontWeight.SemiBold, fontSize = 12.sp)
                }
            }

            // While loading, the spinner replaces both lists, whichever tab is active.
            if (isLoading) Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = KhataOrange) }
            else if (activeTab == 0) {
                // The same empty text appears for no data at all and for no match. Lazy items are
                // keyed by id, and Compose rejects a key used twice in one list, so ids must be
                // unique.
                if (filteredEntries.isEmpty()) Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("কোনো খাতার এন্ট্রি পাওয়া যায়নি", color = KhataTextMuted, fontSize = 14.sp) }
                else LazyColumn(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) { items(filteredEntries, key = { it.id }) { e -> entryItem(e) } }
            } else {
                // customerItem gets the editing holder, so a card's edit action opens the edit
                // dialog below by setting it.
                if (filteredCustomers.isEmpty()) Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("কোনো কাস্টমার পাওয়া যায়নি", color = KhataTextMuted, fontSize = 14.sp) }
                else LazyColumn(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) { items(filteredCustomers, key = { it.id }) { c -> customerItem(c, editingCustomerState) } }
            }
        }
    }

    // The positional arguments are the three lists, dismiss, quick customer creation and submit,
    // in the dialog's parameter order.
    if (showNewEntryDialog) NewKhataEntryDialog(
        customers, products, accounts, { showNewEntryDialog = false },
        { name, phone, address -> onAddCustomer(scope, masterDataApiService, orgId, customersState, name, phone, address) },
        { saleType, cust, items, amount, note ->
            val branch = branchId
            // With no branch the sale is not sent and the error banner is set. The dialog flag is
            // not touched here, so the dialog stays open and the user can try again.
            if (branch == null) {
                errorMessage = "শাখা পাওয়া যায়নি, দয়া করে পুনরায় চেষ্টা করুন"
            } else {
                // Gets the chosen branch together with the dialog flag holder and the message,
                // loading and list holders, as well as the sale values from the dialog.
                onSaleConfirmed(
                    scope, branch, financeApiService, orgId, accountsState, errorMessageState, showNewEntryDialogState,
                    successMessageState, isLoadingState, masterDataApiService, entriesState, customersState, productsState,
                    saleType, cust, items, amount, note
                )
            }
        }
    )

    // The edit dialog is shown exactly while a customer is held. Both dismissing and the handler
    // can end it by clearing the holder.
    editingCustomer?.let { cust ->
        CustomerEditDialog("কাস্টমার তথ্য আপডেট করুন", cust.name, cust.phone ?: "", cust.address ?: "", { editingCustomerState.value = null }) { name, phone, address ->
            onEditCustomerConfirmed(
                scope, masterDataApiService, orgId, cust, editingCustomerState, successMessageState, errorMessageState, isLoadingState,
                financeApiService, entriesState, customersState, productsState, accountsState, name, phone, address
            )
        }
    }
    // The create dialog starts with empty fields. Its flag holder goes to
    // onCreateCustomerConfirmed, and dismissing lowers the flag.
    if (showCreateCustomerDialog) CustomerEditDialog("নতুন কাস্টমার যোগ করুন", "", "", "", { showCreateCustomerDialog = false }) { name, phone, address ->
        onCreateCustomerConfirmed(
            scope, masterDataApiService, orgId, showCreateCustomerDialogState, successMessageState, errorMessageState, isLoadingState,
            financeApiService, entriesState, customersState, productsState, accountsState, name, phone, address
        )
    }
}

// Read and write helpers for the state holders of the HisaberKhataScreen.

private fun hisaberIsLoading(isLoadingState: MutableState<Boolean>) = isLoadingState.value
/**
 * Each getter returns, and each setter assigns, the value of the one holder it is given. A write
 * through a setter updates the screen like a write inside the composable.
 */
private fun setHisaberIsLoading(isLoadingState: MutableState<Boolean>, v: Boolean) { isLoadingState.value = v }
private fun hisaberErrorMessage(errorMessageState: MutableState<String>) = errorMessageState.value
private fun setHisaberErrorMessage(errorMessageState: MutableState<String>, v: String) { errorMessageState.value = v }
private fun hisaberSuccessMessage(successMessageState: MutableState<String>) = successMessageState.value
private fun setHisaberSuccessMessage(successMessageState: MutableState<String>, v: String) { successMessageState.value = v }
private fun entries(entriesState: MutableState<List<JournalEntryDto>>) = entriesState.value
private fun setEntries(entriesState: MutableState<List<JournalEntryDto>>, v: List<JournalEntryDto>) { entriesState.value = v }
private fun customers(customersState: MutableState<List<CustomerDto>>) = customersState.value
private fun setCustomers(customersState: MutableState<List<CustomerDto>>, v: List<CustomerDto>) { customersState.value = v }
private fun products(productsState: MutableState<List<ProductDto>>) = productsState.value
private fun setProducts(productsState: MutableState<List<ProductDto>>, v: List<ProductDto>) { productsState.value = v }
private fun accounts(accountsState: MutableState<List<LedgerAccountDto>>) = accountsState.value
private fun setAccounts(accountsState: MutableState<List<LedgerAccountDto>>, v: List<LedgerAccountDto>) { accountsState.value = v }
/**
 * The tab index uses an int state, which is read and written through intValue.
 */
private fun activeTab(activeTabState: MutableIntState) = activeTabState.intValue
private fun setActiveTab(activeTabState: MutableIntState, v: Int) { activeTabState.intValue = v }

/**
 * Search and chip helpers, in the same form as above.
 */
private fun searchQuery(searchQueryState: MutableState<String>) = searchQueryState.value
private fun setSearchQuery(searchQueryState: MutableState<String>, v: String) { searchQueryState.value = v }
private fun entryFilter(entryFilterState: MutableState<String>) = entryFilterState.value
private fun setEntryFilter(entryFilterState: MutableState<String>, v: String) { entryFilterState.value = v }

/**
 * Helpers for the dialog flags and the customer being edited.
 */
private fun showNewEntryDialog(showNewEntryDialogState: MutableState<Boolean>) = showNewEntryDialogState.value
private fun setShowNewEntryDialog(showNewEntryDialogState: MutableState<Boolean>, v: Boolean) { showNewEntryDialogState.value = v }
private fun editingCustomer(editingCustomerState: MutableState<CustomerDto?>) = editingCustomerState.value
private fun setEditingCustomer(editingCustomerState: MutableState<CustomerDto?>, v: CustomerDto?) { editingCustomerState.value = v }
private fun showCreateCustomerDialog(showCreateCustomerDialogState: MutableState<Boolean>) = showCreateCustomerDialogState.value
private fun setShowCreateCustomerDialog(showCreateCustomerDialogState: MutableState<Boolean>, v: Boolean) { showCreateCustomerDialogState.value = v }

// ═════════════════════════════════════════════════════════════════════════════
// NEW KHATA ENTRY DIALOG
// ═════════════════════════════════════════════════════════════════════════════

@Composable
private fun NewKhataEntryDialog(
    customers: List<CustomerDto>,
    products: List<ProductDto>,
    accounts: List<LedgerAccountDto>,
    onDismiss: () -> Unit,
    onCreateCustomerQuick: (name: String, phone: String, address: String) -> Unit,
    onSubmit: (saleType: String, customer: CustomerDto?, items: List<KhataCartItem>, amount: Double, note: String) -> Unit,
) {
    // A new entry starts as a due sale.
    val saleType = remember { mutableStateOf("DUE") }

    // All of these live inside the dialog's composition. Closing the dialog removes it from
    // composition, so every field and the cart start fresh the next time it opens.
    val selectedCustomer = remember { mutableStateOf<CustomerDto?>(null) }
    val customerSearch = remember { mutableStateOf("") }
    val showCustomerPicker = remember { mutableStateOf(false) }

    val productSearch = remember { mutableStateOf("") }
    val showProductPicker = remember { mutableStateOf(false) }
    val selectedProduct = remember { mutableStateOf<ProductDto?>(null) }
    val customItemName = remember { mutableStateOf("") }

    val itemRateText = remember { mutableStateOf("") }
    val showPurchaseCost = remember { mutableStateOf(false) }
    // Quantity starts at "1" and the unit starts at the same piece unit shown in the form.
    val itemQtyText = remember { mutableStateOf("1") }
    val itemUnit = remember { mutableStateOf("পিস") }

    val cartItems = remember { mutableStateOf(listOf<KhataCartItem>()) }
    // Recomputed on every recomposition from the current cart. For example, items with line totals
    // 120.0 and 80.0 give 200.0.
    val cartTotal = cartItems.value.sumOf { it.lineTotal }

    val manualAmountText = remember { mutableStateOf("") }
    val noteText = remember { mutableStateOf("") }
    val calcQtyText = remember { mutableStateOf("") }
    val calcRateText = remember { mutableStateOf("") }
    val showQuickCalc = remember { mutableStateOf(false) }


    // onDismissRequest fires on back or on an outside tap and runs the same dismiss callback as
    // the cancel path.
    Dialog(onDismissRequest = onDismiss) {
        // The height is capped at 650 dp so that a long form stays inside a dialog-sized surface.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 650.dp),
            shape = RoundedCornerShape(16.dp),
            color = Color.White,
        ) {
            // Receives the holders themselves rather than their values, so the content can both
            // read and change the form. Content() then draws it.
            KhataEntryDialogContent(
                onSubmit = onSubmit,
                onDismiss = onDismiss,
                saleType = saleType,
                showCustomerPicker = showCustomerPicker,
                selectedCustomer = selectedCustomer,
                customerSearch = customerSearch,
                customers = customers,
                showProductPicker = showProductPicker,
                productSearch = productSearch,
                products = products,
                selectedProduct = selectedProduct,
                customItemName = customItemName,
                itemRateText = itemRateText,
                showPurchaseCost = showPurchaseCost,
                itemQtyText = itemQtyText,
                itemUnit = itemUnit,
                cartItems = cartItems,
                totalFromCart = cartTotal,
                manualAmountText = manualAmountText,
                showQuickCalc = showQuickCalc,
                calcQtyText = calcQtyText,
                calcRateText = calcRateText,
                noteText = noteText,
            ).Content()
        }
    }
}

/** One journal entry card; the badge tells a cash sale from a sale on credit by its description. */
@Composable
private fun entryItem(entry: JournalEntryDto) {
    val desc = entry.description ?: ""
    // The cash word is checked first, so a description holding both words gets the cash badge.
    // Otherwise the entry's status is shown in muted colour. The check uses only the description
    // and is case-sensitive, while the chip filter also inspects lines, so the badge and the
    // filter can disagree.
    val (badgeColor, badgeLabel) = when {
        desc.contains("নগদ") -> KhataGreen to "নগদ"
        desc.contains("বাকি") -> KhataRed to "বাকি"
        else -> KhataTextMuted to entry.status
    }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.dp, KhataBorder)
    ) {
        JournalEntryCardContent(entry, badgeColor, badgeLabel)
    }
}

/** One customer card; its edit button puts the customer into editingCustomer. */
@Composable
private fun customerItem(customer: CustomerDto, editingCustomer: MutableState<CustomerDto?>) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.dp, KhataBorder)
    ) {
        // HisaberKhataCustomerRow returns a function, which is invoked here with the Card's
        // ColumnScope as its argument.
        HisaberKhataCustomerRow(customer, editingCustomer)(this)
    }
}

/** Name, phone and address of a customer, for both create and edit. */
@Composable
private fun CustomerEditDialog(
    title: String,
    initialName: String,
    initialPhone: String,
    initialAddress: String,
    onDismiss: () -> Unit,
    onConfirm: (name: String, phone: String, address: String) -> Unit,
) {
    // The fields are seeded once from the initial values. Typing changes only this local state
    // until confirm.
    var name by remember { mutableStateOf(initialName) }
    var phone by remember { mutableStateOf(initialPhone) }
    var address by remember { mutableStateOf(initialAddress) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, fontWeight = FontWeight.Bold, color = KhataTextDark) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("নাম") }, singleLine = true)
                OutlinedTextField(value = phone, onValueChange = { phone = it }, label = { Text("ফোন") }, singleLine = true)
                OutlinedTextField(value = address, onValueChange = { address = it }, label = { Text("ঠিকানা") }, singleLine = true)
            }
        },
        confirmButton = {
            Button(onClick = { onConfirm(name.trim(), phone.trim(), address.trim()) }, colors = ButtonDefaults.buttonColors(containerColor = KhataOrange)) {
                Text("সংরক্ষণ করুন", color = Color.White)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("বাতিল", color = KhataTextMuted) } }
    )
}

/** Taka with thousands separators and no decimals, e.g. 1250.0 gives "৳1,250". */
internal fun formatKhataCurrency(amount: Double): String = "৳" + String.format(Locale.US, "%,.0f", amount)
