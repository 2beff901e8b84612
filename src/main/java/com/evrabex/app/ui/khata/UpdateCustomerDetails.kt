/*
 * Sends an edited customer's name, phone and address to the master-data API. On success it clears
 * editingCustomer, sets a success message and reloads all screen data through loadAll. A
 * non-success response or an exception only sets errorMessage and leaves editingCustomer
 * unchanged.
 */
package com.evrabex.app.ui.khata

import androidx.compose.runtime.MutableState
import com.evrabex.app.data.remote.api.FinanceApiService
import com.evrabex.app.data.remote.api.MasterDataApiService
import com.evrabex.app.data.remote.dto.CustomerDto
import com.evrabex.app.data.remote.dto.JournalEntryDto
import com.evrabex.app.data.remote.dto.LedgerAccountDto
import com.evrabex.app.data.remote.dto.ProductDto
import com.evrabex.app.data.remote.dto.UpdateCustomerRequestDto
import kotlinx.coroutines.CoroutineScope

internal suspend fun updateCustomerDetails(
    masterDataApi: MasterDataApiService,
    orgId: String,
    cust: CustomerDto,
    newName: String,
    newPhone: String,
    newAddress: String,
    editingCustomer: MutableState<CustomerDto?>,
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
        // A blank phone or address is sent as null, but the name is sent exactly as given, even
        // when blank. For example, a phone of "  " becomes null.
        val reqDto = UpdateCustomerRequestDto(
            name = newName,
            phone = newPhone.ifBlank { null },
            address = newAddress.ifBlank { null }
        )
        // Only cust.id is taken from cust; the new values come from the separate newName, newPhone
        // and newAddress parameters.
        val res = masterDataApi.updateCustomer(orgId, cust.id, reqDto)
        if (res.isSuccessful) {
            editingCustomer.value = null
            successMessage.value = "কাস্টমার তথ্য আপডেট হয়েছে"
            loadAll(orgId, scope, errorMessage, isLoading, financeApi, masterDataApi, entries, customers, products, accounts)
        } else {
            errorMessage.value = "আপডেট করা যায়নি (${res.code()})"
        }
    } catch (e: Exception) {
        // Any exception from the request is caught here and shown with its message, so this
        // function does not rethrow.
        errorMessage.value = "ত্রুটি: ${e.message}"
    }
}
