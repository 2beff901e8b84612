/*
 * Records a sale in the ledger as one balanced two-line journal entry, then refreshes the screen's
 * data. Accounts are chosen from the already-loaded accounts list, so that list must be filled
 * before this runs. The total comes from the cart, or from the typed amount when the cart is
 * empty. The entry is sent through financeApi, and on success loadAll reloads entries, customers,
 * products and accounts. Every failure is reported only through errorMessage.
 */
package com.evrabex.app.ui.khata

import androidx.compose.runtime.MutableState
import com.evrabex.app.data.remote.api.FinanceApiService
import com.evrabex.app.data.remote.api.MasterDataApiService
import com.evrabex.app.data.remote.dto.CreateManualJournalEntryRequestDto
import com.evrabex.app.data.remote.dto.CustomerDto
import com.evrabex.app.data.remote.dto.JournalEntryDto
import com.evrabex.app.data.remote.dto.JournalEntryLineRequestDto
import com.evrabex.app.data.remote.dto.LedgerAccountDto
import com.evrabex.app.data.remote.dto.ProductDto
import kotlinx.coroutines.CoroutineScope

internal suspend fun postSaleEntry(
    saleType: String, // "CASH" for a cash sale, anything else is a sale on credit
    items: List<KhataCartItem>,
    manualAmount: Double,
    selectedCustomer: CustomerDto?,
    branchId: String,
    financeApi: FinanceApiService,
    orgId: String,
    accounts: MutableState<List<LedgerAccountDto>>,
    errorMessage: MutableState<String?>,
    note: String,
    showNewEntryDialog: MutableState<Boolean>,
    successMessage: MutableState<String?>,
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    masterDataApi: MasterDataApiService,
    entries: MutableState<List<JournalEntryDto>>,
    customers: MutableState<List<CustomerDto>>,
    products: MutableState<List<ProductDto>>
) {
    try {
        // Find accounts
        val receivableAccount = accounts.value.find {
            // Each find returns the first match in list order. Because name matching is by
            // substring, an account named "Cash Sales" would match both the cash test and the
            // sales test.
            it.category.equals("ACCOUNTS_RECEIVABLE", ignoreCase = true) ||
            it.name.contains("Receivable", ignoreCase = true)
        }
        val cashAccount = accounts.value.find {
            it.category.equals("CASH", ignoreCase = true) ||
            it.name.contains("Cash", ignoreCase = true)
        }
        val salesAccount = accounts.value.find {
            it.type.equals("REVENUE", ignoreCase = true) ||
            it.name.contains("Sales", ignoreCase = true)
        }

        // Prefer the account matching the sale type, falling back to the other one
        val debitAccount = if (saleType == "CASH") cashAccount ?: receivableAccount else receivableAccount ?: cashAccount
        // This account takes the debit line. A cash sale falls back to receivable, and a credit
        // sale to cash.
        if (debitAccount == null || salesAccount == null) {
            // Returns before any network call, so no entry is posted and the dialog state is left
            // as it was.
            errorMessage.value = "অ্যাকাউন্ট পাওয়া যায়নি (Cash/Receivable বা Sales)"
            return
        }

        // Calculate total
        val total = if (items.isNotEmpty()) items.sumOf { it.lineTotal } else manualAmount
        // When the cart has any item, manualAmount is ignored. For example, line totals of 120.0
        // and 30.0 give 150.0 even if manualAmount is 500.0. An empty cart with manualAmount 0.0,
        // or any negative total, stops here.
        if (total <= 0) {
            errorMessage.value = "টাকার পরিমাণ ০ এর বেশি হতে হবে"
            return
        }

        // Build description
        val itemsDesc = if (items.isNotEmpty()) {
            // Each item renders as name, quantity and unit in parentheses, for example "Rice (2
            // kg)".
            items.joinToString(", ") { "${it.name} (${it.qty} ${it.unit})" }
        } else ""
        val typeLabel = if (saleType == "CASH") "নগদ বিক্রি" else "বাকিতে বিক্রি"
        val custLabel = if (selectedCustomer != null) " — ${selectedCustomer.name}" else ""
        // The segments go in a fixed order: sale label, customer name after a dash, item list,
        // then the note in parentheses. A blank item list or note is left out.
        val fullDesc = buildString {
            append(typeLabel)
            append(custLabel)
            if (itemsDesc.isNotBlank()) append(" | পণ্য: $itemsDesc")
            if (note.isNotBlank()) append(" ($note)")
        }

        // Post journal entry: DEBIT Cash/Receivable, CREDIT Sales
        val lines = listOf(
            JournalEntryLineRequestDto(debitAccount.id, total, 0.0, selectedCustomer?.id, fullDesc),
            JournalEntryLineRequestDto(salesAccount.id, 0.0, total, selectedCustomer?.id, fullDesc)
        )

        // The entry carries the same description as its lines.
        val reqDto = CreateManualJournalEntryRequestDto(
            branchId = branchId,
            description = fullDesc,
            sourceType = "MANUAL",
            lines = lines
        )

        // A non-success response goes to the else branch. A thrown exception, such as a network
        // failure, goes to the catch below.
        val res = financeApi.createManualJournalEntry(orgId, reqDto)
        if (res.isSuccessful) {
            showNewEntryDialog.value = false
            successMessage.value = "$typeLabel সফলভাবে হিসাবের খাতায় যোগ হয়েছে!"
            // Reload runs only after the dialog is closed and the success message is set. The same
            // state holders are passed through, so loadAll can replace their values.
            loadAll(orgId, scope, errorMessage, isLoading, financeApi, masterDataApi, entries, customers, products, accounts)
        } else {
            // The HTTP status code is shown so the failed save can be told apart from a missing
            // account or a bad amount.
            errorMessage.value = "এন্ট্রি সেভ করা যায়নি (${res.code()})"
        }

    } catch (e: Exception) {
        errorMessage.value = "ত্রুটি: ${e.message}"
    }
}
