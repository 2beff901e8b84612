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
import com.evrabex.app.data.remote.dto.CreateCustomerRequest
import com.evrabex.app.data.remote.dto.CreateJournalEntryLineRequest
import com.evrabex.app.data.remote.dto.CreateJournalEntryRequest
import com.evrabex.app.data.remote.dto.CustomerDto
import com.evrabex.app.data.remote.dto.JournalEntryDto
import com.evrabex.app.data.remote.dto.LedgerAccountDto
import com.evrabex.app.data.remote.dto.ProductDto
import com.evrabex.app.data.remote.dto.UpdateCustomerRequest
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

private val KhataCreamBg = Color(0xFFFAF6F0)
private val KhataOrange = Color(0xFFD96B27)
private val KhataTextDark = Color(0xFF1F2937)
private val KhataTextMuted = Color(0xFF6B7280)
private val KhataBorder = Color(0xFFE7DED3)
private val KhataGreen = Color(0xFF16A34A)
private val KhataRed = Color(0xFFDC2626)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HisaberKhataScreen(
    financeApiService: FinanceApiService,
    masterDataApiService: MasterDataApiService,
    secureStorage: SecureStorage,
    onNavigateBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    val scope = rememberCoroutineScope()
    // Read once and kept for the life of this composition, so the LaunchedEffect keyed on it runs
    // only once; a blank id makes loadAll stop before any network call.
    val orgId = remember { secureStorage.getActiveOrganizationId().orEmpty() }
    // Always null in this screen and passed unchanged to createJournalEntry.
    val branchId: String? = null

    var isLoading by remember { mutableStateOf(true) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var successMessage by remember { mutableStateOf<String?>(null) }
    var entries by remember { mutableStateOf<List<JournalEntryDto>>(emptyList()) }
    var customers by remember { mutableStateOf<List<CustomerDto>>(emptyList()) }
    var products by remember { mutableStateOf<List<ProductDto>>(emptyList()) }
    var accounts by remember { mutableStateOf<List<LedgerAccountDto>>(emptyList()) }
    var activeTab by remember { mutableIntStateOf(0) }
    var searchQuery by remember { mutableStateOf("") }
    var entryFilter by remember { mutableStateOf("ALL") }
    var showNewEntryDialog by remember { mutableStateOf(false) }
    var editingCustomer by remember { mutableStateOf<CustomerDto?>(null) }
    var showCreateCustomerDialog by remember { mutableStateOf(false) }

    // Returns at once; the loads run in the composition's coroutine scope and are cancelled when
    // the screen leaves composition.
    fun loadAll() {
        if (orgId.isBlank()) {
            errorMessage = "Organization not selected."
            isLoading = false
            return
        }
        scope.launch {
            isLoading = true
            // Clearing the old error first means a successful reload removes a stale banner; the
            // error banner has no dismiss of its own.
            errorMessage = null
            try {
                // All four requests start together, so total wait is the slowest call rather than
                // the sum.
                val journalCall = async { financeApiService.listJournalEntries(orgId) }
                val customersCall = async { masterDataApiService.listCustomers(orgId) }
                val productsCall = async { masterDataApiService.listProducts(orgId) }
                val accountsCall = async { financeApiService.listLedgerAccounts() }
                val journalRes = journalCall.await()
                val customersRes = customersCall.await()
                val productsRes = productsCall.await()
                val accountsRes = accountsCall.await()

                // A list is replaced only when its call returned data, so a failed call keeps
                // whatever was loaded before.
                journalRes.data?.let { entries = it }
                customersRes.data?.let { customers = it }
                productsRes.data?.let { products = it }
                accountsRes.data?.let { accounts = it }

                journalRes.error?.let { errorMessage = it }
                // This overrides any journal error message, and only fires when both the journal
                // and customer lists failed; missing products or accounts alone never show an
                // error.
                if (journalRes.data == null && customersRes.data == null) {
                    errorMessage = "ডেটা লোড করা যায়নি।"
                }
            } catch (e: Exception) {
                errorMessage = e.message ?: "নেটওয়ার্ক এরর।"
            } finally {
                isLoading = false
            }
        }
    }

    LaunchedEffect(orgId) { loadAll() }

    // Recomputed only when entries, the query or the filter change.
    val filteredEntries = remember(entries, searchQuery, entryFilter) {
        entries.filter { e ->
            val desc = (e.description ?: "").plus(" ").plus(e.entryNumber ?: "")
            val matchesSearch = searchQuery.isBlank() || desc.contains(searchQuery, ignoreCase = true)
            // An entry counts as cash if its description has the cash word or any line debits an
            // account whose name contains "Cash"; the due check works the same way with
            // "Receivable". One entry can match both.
            val isCash = (e.description ?: "").contains("নগদ", ignoreCase = true) ||
                    e.lines.any { (it.accountName ?: "").contains("Cash", ignoreCase = true) && it.debit > 0.0 }
            val isDue = (e.description ?: "").contains("বাকি", ignoreCase = true) ||
                    e.lines.any { (it.accountName ?: "").contains("Receivable", ignoreCase = true) && it.debit > 0.0 }
            // Any filter key other than CASH or DUE lets every entry through.
            val matchesFilter = when (entryFilter) { "CASH" -> isCash; "DUE" -> isDue; else -> true }
            matchesSearch && matchesFilter
        }
    }

    // Matches name, phone or address; a null phone or address is searched as empty text.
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
                    TextButton(onClick = { loadAll() }) { Text("↻", color = KhataOrange, fontSize = 18.sp) }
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
            errorMessage?.let { msg -> Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp), color = Color(0xFFFEE2E2)) { Text(msg, color = Color(0xFFC62828), fontSize = 12.sp, modifier = Modifier.padding(10.dp)) } }
            successMessage?.let { msg ->
                Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp), color = Color(0xFFDCFCE7)) {
                    Row(modifier = Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(msg, color = Color(0xFF2E7D32), fontSize = 12.sp, modifier = Modifier.weight(1f))
                        // Clears only the success banner; errors stay until the next reload.
                        Text("✕", color = Color(0xFF2E7D32), fontSize = 12.sp, modifier = Modifier.clickable { successMessage = null })
                    }
                }
            }

            Row(modifier = Modifier.fillMaxWidth().background(Color(0xFFEFE9E2), RoundedCornerShape(12.dp)).padding(4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Tab 0 is entries, tab 1 is customers; the counts show full lists, not the
                // filtered ones.
                listOf("এন্ট্রি খাতা (${entries.size})", "কাস্টমার (${customers.size})").forEachIndexed { i, label ->
                    val sel = activeTab == i
                    Surface(modifier = Modifier.weight(1f).clickable { activeTab = i }, shape = RoundedCornerShape(10.dp), color = if (sel) Color.White else Color.Transparent, shadowElevation = if (sel) 1.dp else 0.dp) {
                        Box(modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp), contentAlignment = Alignment.Center) { Text(label, color = if (sel) KhataOrange else KhataTextMuted, fontSize = 12.sp, fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal) }
                    }
                }
            }

            // One query serves both tabs, so text typed on one tab also filters the other.
            OutlinedTextField(value = searchQuery, onValueChange = { searchQuery = it }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), colors = OutlinedTextFieldDefaults.colors(focusedContainerColor = Color.White, unfocusedContainerColor = Color.White, focusedBorderColor = KhataOrange, unfocusedBorderColor = KhataBorder), singleLine = true, leadingIcon = { Icon(Icons.Default.Search, contentDescription = null, tint = KhataTextMuted) }, placeholder = { Text(if (activeTab == 0) "এন্ট্রি খুঁজুন..." else "কাস্টমার খুঁজুন (নাম/ফোন)...", color = KhataTextMuted, fontSize = 13.sp) })

            if (activeTab == 0) Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { listOf("ALL" to "সব", "DUE" to "বাকিতে বিক্রি", "CASH" to "নগদ বিক্রি").forEach { (key, label) -> FilterChip(selected = entryFilter == key, onClick = { entryFilter = key }, label = { Text(label, fontSize = 11.sp) }, colors = FilterChipDefaults.filterChipColors(selectedContainerColor = KhataOrange.copy(alpha = 0.15f), selectedLabelColor = KhataOrange)) } }
            else Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                OutlinedButton(onClick = { showCreateCustomerDialog = true }, shape = RoundedCornerShape(10.dp), border = BorderStroke(1.dp, KhataOrange)) {
                    Text("কাস্টমার", color = KhataOrange, fontWeight = FontWeight.SemiBold, fontSize = 12.sp)
                }
            }

            // Loading takes precedence over both tabs' content.
            if (isLoading) Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = KhataOrange) }
            else if (activeTab == 0) {
                // LazyColumn keys use entry ids, which must be unique within the list.
                if (filteredEntries.isEmpty()) Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("কোনো খাতার এন্ট্রি পাওয়া যায়নি", color = KhataTextMuted, fontSize = 14.sp) }
                else LazyColumn(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) { items(filteredEntries, key = { it.id }) { e -> entryItem(e) } }
            } else {
                if (filteredCustomers.isEmpty()) Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("কোনো কাস্টমার পাওয়া যায়নি", color = KhataTextMuted, fontSize = 14.sp) }
                else LazyColumn(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) { items(filteredCustomers, key = { it.id }) { c -> customerItem(c) { editingCustomer = it } } }
            }
        }
    }

    if (showNewEntryDialog) NewKhataEntryDialog(
        customers, products, accounts, { showNewEntryDialog = false },
        { n, p, a ->
            scope.launch {
                // The created customer is appended locally without a full reload, so it can be
                // picked in the still-open entry dialog; nothing changes when data is null.
                val res = masterDataApiService.createCustomer(CreateCustomerRequest(name = n, phone = p.ifBlank { null }, address = a.ifBlank { null }), orgId = orgId)
                res.data?.let { customers = customers + it }
            }
        },
        { ds, cust, lines, disc, payAcct ->
            scope.launch {
                // The list shows the spinner while saving; the dialog is closed only after
                // createJournalEntry returns, so on an exception it stays open with the error
                // shown.
                try {
                    isLoading = true
                    // Build journal entry lines from cart
                    val journalLines = mutableListOf<CreateJournalEntryLineRequest>()
                    var totalAmount = 0.0
                    // With an empty cart, totalAmount stays 0 and only the discount and cash
                    // lines, if any, are sent.
                    for (line in lines) {
                        // A fixed discountAmount wins over discountPct; the percentage is used
                        // only when the amount is zero or less. Example: unitPrice 100, quantity
                        // 3, discountAmount 0, discountPct 10 gives 300 - 30 = 270.
                        val lineTotal = line.unitPrice * line.quantity - (if (line.discountAmount > 0) line.discountAmount else line.unitPrice * line.quantity * line.discountPct / 100.0)
                        totalAmount += lineTotal
                        // Debit customer receivable, credit sales revenue
                        journalLines.add(CreateJournalEntryLineRequest(
                            accountCode = 1200,
                            entryType = "CUSTOMER_DUE",
                            direction = "DEBIT",
                            amount = lineTotal,
                            description = "${line.productName} x${line.quantity}"
                        ))
                        // Each cart line posts a debit to 1200 and a credit to 4000 for the same
                        // lineTotal, so one cart line always yields exactly two journal lines.
                        journalLines.add(CreateJournalEntryLineRequest(
                            accountCode = 4000,
                            entryType = "SALES_SOLD",
                            direction = "CREDIT",
                            amount = lineTotal,
                            description = "Sale: ${line.productName} x${line.quantity}"
                        ))
                    }
                    val discountAmt = disc
                    // The order discount is posted only when positive; zero or negative values add
                    // no line.
                    if (discountAmt > 0) {
                        journalLines.add(CreateJournalEntryLineRequest(accountCode = 4100, entryType = "SALES_DISCOUNT", direction = "DEBIT", amount = discountAmt, description = "Discount"))
                    }
                    // Cash sales also debit the cash account
                    val isCash = payAcct.contains("Cash", ignoreCase = true) || payAcct.contains("নগদ", ignoreCase = true)
                    if (isCash) {
                        // The cash line is the sum of all line totals minus the order discount.
                        // Example: lines of 270 and 150 with disc 20 give a cash debit of 400.
                        journalLines.add(CreateJournalEntryLineRequest(accountCode = 1000, entryType = "CASH_RECEIPT", direction = "DEBIT", amount = totalAmount - discountAmt, description = "Cash received"))
                    }
                    financeApiService.createJournalEntry(
                        CreateJournalEntryRequest(
                            entryType = if (isCash) "CASH_RECEIPT" else "CUSTOMER_DUE",
                            reference = "INV-${System.currentTimeMillis()}",
                            description = "Khata sale to ${cust.name}",
                            lines = journalLines
                        ),
                        orgId = orgId,
                        branchId = branchId
                    )
                    showNewEntryDialog = false
                    successMessage = "এন্ট্রি সফলভাবে সংরক্ষণ করা হয়েছে।"
                    // Reloads from the server so the new entry appears; loadAll sets its own
                    // loading state.
                    loadAll()
                } catch (e: Exception) {
                    errorMessage = e.message ?: "জার্নাল এন্ট্রি ব্যর্থ।"
                } finally {
                    isLoading = false
                }
            }
        }
    )

    // After the update call returns, the dialog closes and the list is reloaded from the server
    // rather than patched locally.
    editingCustomer?.let { cust -> CustomerEditDialog("কাস্টমার তথ্য আপডেট করুন", cust.name, cust.phone ?: "", cust.address ?: "", { editingCustomer = null }, { n, p, a -> scope.launch { masterDataApiService.updateCustomer(cust.id, UpdateCustomerRequest(name = n, phone = p.ifBlank { null }, address = a.ifBlank { null })); editingCustomer = null; successMessage = "কাস্টমার তথ্য আপডেট হয়েছে।"; loadAll() } }) }
    if (showCreateCustomerDialog) CustomerEditDialog("নতুন কাস্টমার যোগ করুন", "", "", "", { showCreateCustomerDialog = false }, { n, p, a -> scope.launch { masterDataApiService.createCustomer(CreateCustomerRequest(name = n, phone = p.ifBlank { null }, address = a.ifBlank { null }), orgId = orgId); showCreateCustomerDialog = false; successMessage = "নতুন কাস্টমার যোগ হয়েছে।"; loadAll() } })
}
