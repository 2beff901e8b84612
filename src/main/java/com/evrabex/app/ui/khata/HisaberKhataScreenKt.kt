/*
 * Drives the network side of the ledger screen. It loads journal entries, customers, products and
 * ledger accounts into Compose state holders, and creates customers or posts sales from dialog
 * callbacks. Each on... handler only launches a coroutine on the caller's scope and hands its
 * arguments to a suspend helper. All results flow back through MutableState parameters, so the UI
 * recomposes as each list, loading flag or message is written. After a successful create,
 * createCustomer calls loadAll, which launches its own coroutine and returns at once, so the
 * refresh finishes after the create has returned.
 */
package com.evrabex.app.ui.khata

import androidx.compose.runtime.MutableState
import com.evrabex.app.data.remote.api.FinanceApiService
import com.evrabex.app.data.remote.api.MasterDataApiService
import com.evrabex.app.data.remote.dto.CreateCustomerRequestDto
import com.evrabex.app.data.remote.dto.CustomerDto
import com.evrabex.app.data.remote.dto.JournalEntriesPageDto
import com.evrabex.app.data.remote.dto.JournalEntryDto
import com.evrabex.app.data.remote.dto.LedgerAccountDto
import com.evrabex.app.data.remote.dto.ProductDto
import com.evrabex.app.data.remote.dto.apiJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

// ==========================================
// API CALLS AND HELPERS
// ==========================================

internal fun loadAll(
    orgId: String,
    scope: CoroutineScope,
    errorMessage: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    financeApiService: FinanceApiService,
    masterDataApiService: MasterDataApiService,
    entries: MutableState<List<JournalEntryDto>>,
    customers: MutableState<List<CustomerDto>>,
    products: MutableState<List<ProductDto>>,
    accounts: MutableState<List<LedgerAccountDto>>
) {
    // A blank orgId stops before any request. The error is set and the loading flag cleared, so a
    // spinner left over from an earlier load does not stay on.
    if (orgId.isBlank()) {
        errorMessage.value = "অরগানাইজেশন নির্বাচন করা নেই"
        isLoading.value = false
        return
    }
    scope.launch {
        // The flag is set inside the coroutine, so it only becomes true once the coroutine starts.
        // The finally block clears it whether the fetches finish or throw.
        isLoading.value = true
        errorMessage.value = null

        // The four fetches run one after another in this coroutine. A non-successful response
        // leaves that list at its previous value and moves on to the next fetch. A thrown
        // exception skips the remaining fetches and lands in the catch.
        try {
            // Fetch Journal Entries
            val entriesResponse = financeApiService.getJournalEntries(orgId, 1, 80)
            if (entriesResponse.isSuccessful) {
                val body = entriesResponse.body()
                entries.value = if (body != null) {
                    // Unwrap the "data" payload of a success envelope
                    var payload: JsonElement = body
                    if (body is JsonObject) {
                        val data = body["data"]
                        // Unwrapping needs both a non-null "data" and a "success" key. For
                        // example, {"success":true,"data":{...}} decodes the inner object, while
                        // {"data":{...}} with no "success" key is decoded as a whole.
                        if (data != null && data !is JsonNull && body.containsKey("success")) {
                            payload = data
                        }
                    }
                    // A decoding failure throws and is reported through the catch below, the same
                    // way as a network error.
                    apiJson.decodeFromJsonElement<JournalEntriesPageDto>(payload).entries
                } else {
                    emptyList()
                }
            }

            // Fetch Customers
            val customersResponse = masterDataApiService.getCustomers(orgId, 1, 100)
            if (customersResponse.isSuccessful) {
                // A successful response with no body clears the list rather than keeping the old
                // one.
                customers.value = customersResponse.body()?.data ?: emptyList()
            }

            // Fetch Products
            val productsResponse = masterDataApiService.getProducts(1, 100)
            if (productsResponse.isSuccessful) {
                products.value = productsResponse.body()?.data ?: emptyList()
            }

            // Fetch Accounts
            val accountsResponse = financeApiService.getLedgerAccounts(orgId)
            if (accountsResponse.isSuccessful) {
                val body = accountsResponse.body()
                accounts.value = if (body != null) {
                    // Unwrap the "data" payload of a success envelope
                    var payload: JsonElement = body
                    if (body is JsonObject) {
                        val data = body["data"]
                        if (data != null && data !is JsonNull && body.containsKey("success")) {
                            payload = data
                        }
                    }
                    // This follows the same envelope rule as the entries, but the payload must
                    // decode to a plain list of accounts rather than a page object.
                    apiJson.decodeFromJsonElement<List<LedgerAccountDto>>(payload)
                } else {
                    emptyList()
                }
            }
        } catch (e: Exception) {
            // The message includes the exception text. Lists fetched before the failure keep their
            // new values.
            errorMessage.value = "তথ্য লোড করতে সমস্যা হয়েছে: ${e.message}"
        } finally {
            isLoading.value = false
        }
    }
}

// ==========================================
// CREATE NEW CUSTOMER HANDLER
// ==========================================

internal fun onAddCustomer(
    scope: CoroutineScope,
    masterDataApiService: MasterDataApiService,
    orgId: String,
    customers: MutableState<List<CustomerDto>>,
    customerName: String,
    customerPhone: String,
    customerAddress: String
) {
    // Fire and forget: no loading flag or message is touched, so the caller gets no signal on
    // whether the customer was added.
    scope.launch { saveNewCustomer(masterDataApiService, orgId, customerName, customerPhone, customerAddress, customers) }
}

// ==========================================
// SALE CONFIRMED HANDLER
// ==========================================

@Suppress("LongParameterList", "CognitiveComplexMethod")
internal fun onSaleConfirmed(
    scope: CoroutineScope,
    branchId: String,
    financeApiService: FinanceApiService,
    orgId: String,
    accounts: MutableState<List<LedgerAccountDto>>,
    errorMessage: MutableState<String?>,
    showNewEntryDialog: MutableState<Boolean>,
    successMessage: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    masterDataApiService: MasterDataApiService,
    entries: MutableState<List<JournalEntryDto>>,
    customers: MutableState<List<CustomerDto>>,
    products: MutableState<List<ProductDto>>,
    saleType: String,
    selectedCustomer: CustomerDto?,
    items: List<KhataCartItem>,
    manualAmount: Double,
    saleNote: String
) {
    scope.launch {
        // The scope is passed along as well as used here, letting postSaleEntry start further
        // coroutines on the same scope.
        postSaleEntry(
            saleType, items, manualAmount,
            selectedCustomer, branchId, financeApiService, orgId, accounts, errorMessage,
            saleNote, showNewEntryDialog, successMessage, scope, isLoading, masterDataApiService, entries, customers, products
        )
    }
}

// ==========================================
// EDIT CUSTOMER CONFIRMED HANDLER
// ==========================================

@Suppress("LongParameterList", "CognitiveComplexMethod")
internal fun onEditCustomerConfirmed(
    scope: CoroutineScope,
    masterDataApiService: MasterDataApiService,
    orgId: String,
    cust: CustomerDto,
    editingCustomer: MutableState<CustomerDto?>,
    successMessage: MutableState<String?>,
    errorMessage: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    financeApiService: FinanceApiService,
    entries: MutableState<List<JournalEntryDto>>,
    customers: MutableState<List<CustomerDto>>,
    products: MutableState<List<ProductDto>>,
    accounts: MutableState<List<LedgerAccountDto>>,
    customerName: String,
    customerPhone: String,
    customerAddress: String
) {
    // The edited name, phone and address go along with cust, the dialog and message states, the
    // scope and every list holder, all handed to updateCustomerDetails unchanged.
    scope.launch {
        updateCustomerDetails(masterDataApiService, orgId, cust, customerName, customerPhone, customerAddress,
            editingCustomer, successMessage, scope, errorMessage, isLoading,
            financeApiService, entries, customers, products, accounts)
    }
}

// ==========================================
// CREATE CUSTOMER CONFIRMED HANDLER
// ==========================================

@Suppress("LongParameterList", "CognitiveComplexMethod")
internal fun onCreateCustomerConfirmed(
    scope: CoroutineScope,
    masterDataApiService: MasterDataApiService,
    orgId: String,
    showCreateCustomerDialog: MutableState<Boolean>,
    successMessage: MutableState<String?>,
    errorMessage: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    financeApiService: FinanceApiService,
    entries: MutableState<List<JournalEntryDto>>,
    customers: MutableState<List<CustomerDto>>,
    products: MutableState<List<ProductDto>>,
    accounts: MutableState<List<LedgerAccountDto>>,
    customerName: String,
    customerPhone: String,
    customerAddress: String
) {
    // This runs createCustomer, which calls loadAll on this same scope after a successful create.
    scope.launch {
        createCustomer(masterDataApiService, orgId, customerName, customerPhone, customerAddress,
            showCreateCustomerDialog, successMessage, scope, errorMessage, isLoading,
            financeApiService, entries, customers, products, accounts)
    }
}

// ==========================================
// CUSTOMER CREATION
// ==========================================

/**
 * Quick create from the entry dialog: the new customer is appended to the list without a reload.
 * The create request has no address field, so the address is not sent.
 */
private suspend fun saveNewCustomer(
    masterDataApiService: MasterDataApiService,
    orgId: String,
    customerName: String,
    customerPhone: String,
    @Suppress("UNUSED_PARAMETER") customerAddress: String,
    customers: MutableState<List<CustomerDto>>
) {
    try {
        // A blank phone such as "" or "  " is sent as null. The address parameter is never used.
        val res = masterDataApiService.createCustomer(orgId, CreateCustomerRequestDto(name = customerName, phone = customerPhone.ifBlank { null }))
        // The customer is appended only when the body carries one, so the list grows by one
        // without a reload. A missing body leaves the list as it was.
        res.body()?.data?.let { customers.value = customers.value + it }
    } catch (_: Exception) {
        // Nothing changes when the create fails.
    }
}

/**
 * Create from the customer tab: on success the dialog closes and all lists reload. The create
 * request has no address field, so the address is not sent.
 */
@Suppress("LongParameterList")
private suspend fun createCustomer(
    masterDataApi: MasterDataApiService,
    orgId: String,
    newName: String,
    newPhone: String,
    @Suppress("UNUSED_PARAMETER") newAddress: String,
    showCreateCustomerDialog: MutableState<Boolean>,
    successMessage: MutableState<String?>,
    scope: CoroutineScope,
    errorMessage: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    financeApi: FinanceApiService,
    entries: MutableState<List<JournalEntryDto>>,
    customers: MutableState<List<CustomerDto>>,
    products: MutableState<List<ProductDto>>,
    accounts: MutableState<List<LedgerAccountDto>>
) {
    try {
        // A blank phone is sent as null here too, and newAddress is ignored.
        val res = masterDataApi.createCustomer(orgId, CreateCustomerRequestDto(name = newName, phone = newPhone.ifBlank { null }))
        if (res.isSuccessful) {
            showCreateCustomerDialog.value = false
            successMessage.value = "নতুন কাস্টমার যোগ হয়েছে।"
            // loadAll launches its own coroutine and returns immediately, so this function ends
            // before the reload finishes. isLoading only turns true once that reload starts.
            loadAll(orgId, scope, errorMessage, isLoading, financeApi, masterDataApi, entries, customers, products, accounts)
        } else {
            // A non-successful response shows the HTTP status code and keeps the dialog open so
            // the input is not lost.
            errorMessage.value = "কাস্টমার যোগ করা যায়নি (${res.code()})"
        }
    } catch (e: Exception) {
        // Exceptions from the create call land here, and the dialog stays open.
        errorMessage.value = "ত্রুটি: ${e.message}"
    }
}
