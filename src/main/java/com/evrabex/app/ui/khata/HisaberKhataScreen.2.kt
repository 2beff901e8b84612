package com.evrabex.app.ui.khata

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.evrabex.app.data.remote.dto.CustomerDto
import com.evrabex.app.data.remote.dto.JournalEntryDto
import com.evrabex.app.data.remote.dto.LedgerAccountDto
import com.evrabex.app.data.remote.dto.ProductDto

// Read and write helpers for the state holders of the HisaberKhataScreen.

private fun hisaberIsLoading(isLoadingState: MutableState<Boolean>) = isLoadingState.value
/**
 * Each setter assigns the holder's value directly. Any composable that read that holder is then
 * scheduled to recompose, so these calls should come from the UI thread or an event handler, not
 * during composition.
 */
private fun setHisaberIsLoading(isLoadingState: MutableState<Boolean>, v: Boolean) { isLoadingState.value = v }
/**
 * Reading through a getter inside a composable subscribes that composable to later writes.
 */
private fun hisaberErrorMessage(errorMessageState: MutableState<String>) = errorMessageState.value
private fun setHisaberErrorMessage(errorMessageState: MutableState<String>, v: String) { errorMessageState.value = v }
private fun hisaberSuccessMessage(successMessageState: MutableState<String>) = successMessageState.value
private fun setHisaberSuccessMessage(successMessageState: MutableState<String>, v: String) { successMessageState.value = v }
private fun entries(entriesState: MutableState<List<JournalEntryDto>>) = entriesState.value
/**
 * Only assigning a new list notifies readers. Changing the elements of the list already held would
 * not.
 */
private fun setEntries(entriesState: MutableState<List<JournalEntryDto>>, v: List<JournalEntryDto>) { entriesState.value = v }
private fun customers(customersState: MutableState<List<CustomerDto>>) = customersState.value
private fun setCustomers(customersState: MutableState<List<CustomerDto>>, v: List<CustomerDto>) { customersState.value = v }
private fun products(productsState: MutableState<List<ProductDto>>) = productsState.value
private fun setProducts(productsState: MutableState<List<ProductDto>>, v: List<ProductDto>) { productsState.value = v }
private fun accounts(accountsState: MutableState<List<LedgerAccountDto>>) = accountsState.value
private fun setAccounts(accountsState: MutableState<List<LedgerAccountDto>>, v: List<LedgerAccountDto>) { accountsState.value = v }
/**
 * intValue reads and writes the tab index without boxing it. No range check is made, so callers
 * must pass an index that exists.
 */
private fun activeTab(activeTabState: MutableIntState) = activeTabState.intValue
private fun setActiveTab(activeTabState: MutableIntState, v: Int) { activeTabState.intValue = v }

private fun searchQuery(searchQueryState: MutableState<String>) = searchQueryState.value
private fun setSearchQuery(searchQueryState: MutableState<String>, v: String) { searchQueryState.value = v }
private fun entryFilter(entryFilterState: MutableState<String>) = entryFilterState.value
private fun setEntryFilter(entryFilterState: MutableState<String>, v: String) { entryFilterState.value = v }

private fun showNewEntryDialog(showNewEntryDialogState: MutableState<Boolean>) = showNewEntryDialogState.value
private fun setShowNewEntryDialog(showNewEntryDialogState: MutableState<Boolean>, v: Boolean) { showNewEntryDialogState.value = v }
private fun editingCustomer(editingCustomerState: MutableState<CustomerDto?>) = editingCustomerState.value
/**
 * Null is accepted, which clears the held customer.
 */
private fun setEditingCustomer(editingCustomerState: MutableState<CustomerDto?>, v: CustomerDto?) { editingCustomerState.value = v }
private fun showCreateCustomerDialog(showCreateCustomerDialogState: MutableState<Boolean>) = showCreateCustomerDialogState.value
private fun setShowCreateCustomerDialog(showCreateCustomerDialogState: MutableState<Boolean>, v: Boolean) { showCreateCustomerDialogState.value = v }
